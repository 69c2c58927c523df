/*
 * Caps how many tasks run at once on a delegate dispatcher. dispatch and dispatchYield queue the
 * task and, when a worker slot is free, submit this object to the delegate as a worker, whose run
 * drains the shared queue. runningWorkers, changed under lock, counts the active workers and stays
 * at or below parallelism.
 */
package app;

public final class LimitedDispatcher extends TaskDispatcher implements Runnable, DelaySupport {
    public final int parallelism;
    public volatile int runningWorkers;
    public final TaskDispatcher delegate;
    public final TaskQueue queue = new TaskQueue();
    public final Object lock = new Object();

    public LimitedDispatcher(TaskDispatcher dispatcher, int i) {
        this.delegate = dispatcher;
        this.parallelism = i;
        DelaySupport delay = dispatcher instanceof DelaySupport ? (DelaySupport) dispatcher : null;
        if (delay == null) {
            int i2 = DefaultDelayHolder.$r8$clinit;
        }
    }

    @Override
    public final void dispatch(ExecutionContext context, Runnable runnable) {
        this.queue.add(runnable);
        // The unlocked read is only a quick exit; tryAddWorker checks again under the lock, so two
        // callers cannot both take the last slot.
        if (this.runningWorkers >= this.parallelism || !tryAddWorker()) {
            return;
        }
        this.delegate.dispatch(this, this);
    }

    @Override
    public final void dispatchYield(ExecutionContext context, Runnable runnable) {
        this.queue.add(runnable);
        if (this.runningWorkers >= this.parallelism || !tryAddWorker()) {
            return;
        }
        this.delegate.dispatchYield(this, this);
    }

    @Override
    public final TaskDispatcher limitedParallelism(int i) {
        CoroutineInternals.checkParallelism(i);
        // A limit at or above the current one cannot narrow it further, so this dispatcher is
        // returned unchanged.
        if (i >= this.parallelism) {
            return this;
        }
        return super.limitedParallelism(i);
    }

    @Override
    public final void run() {
        while (true) {
            int i = 0;
            while (true) {
                Runnable runnable = (Runnable) this.queue.poll();
                if (runnable == null) {
                    break;
                }
                try {
                    runnable.run();
                } catch (Throwable th) {
                    ExceptionHandling.handle(EmptyContext.INSTANCE, th);
                }
                i++;
                // Give the delegate a chance to run other work after a batch of tasks.
                if (i >= 16 && this.delegate.isDispatchNeeded(this)) {
                    // After 16 tasks, e.g. with 20 queued, the worker submits itself again and
                    // returns with its slot still counted, so the other 4 run on the next
                    // dispatch.
                    this.delegate.dispatch(this, this);
                    return;
                }
            }
            synchronized (this.lock) {
                // Under the lock the worker gives up its slot and exits only if the queue is
                // empty; otherwise it takes the slot back and keeps draining, so a task queued
                // during the drain still finds a worker.
                this.runningWorkers--;
                if (this.queue.size() == 0) {
                    return;
                }
                this.runningWorkers++;
                VoidResult unit = VoidResult.INSTANCE;
            }
        }
    }

    public final boolean tryAddWorker() {
        synchronized (this.lock) {
            if (this.runningWorkers >= this.parallelism) {
                return false;
            }
            this.runningWorkers++;
            return true;
        }
    }
}
