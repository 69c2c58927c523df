package app;

public final class GuardedRunnable implements Runnable {

    public final TaskGuard guard;
    public final Runnable task;

    public GuardedRunnable(TaskGuard guard, Runnable task) {
        this.guard = guard;
        this.task = task;
    }

    @Override
    public final void run() {
        Runnable task = this.task;
        TaskGuard guard = this.guard;

        try {
            task.run();
        } finally {
            guard.onTaskFinished();
        }
    }
}
