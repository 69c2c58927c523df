/*
 * Runnable base that carries a submission time and a task context; the no-argument form uses time
 * 0 and the default context.
 */
package app;

public abstract class TimedTask implements Runnable {
    public long submissionTime;
    public TaskContext taskContext;

    public TimedTask() {
        this(0L, TaskContexts.DEFAULT);
    }

    public TimedTask(long j, TaskContext context) {
        this.submissionTime = j;
        this.taskContext = context;
    }
}
