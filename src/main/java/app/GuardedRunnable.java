/*
 * Runs task and then guard. Because guard runs in a finally block, it still runs when task throws,
 * and the exception then propagates to the caller.
 */
package app;

public final class GuardedRunnable implements Runnable {

    public final Runnable guard;
    public final Runnable task;

    public GuardedRunnable(Runnable guard, Runnable task) {
        this.guard = guard;
        this.task = task;
    }

    @Override
    public final void run() {
        Runnable task = this.task;
        Runnable guard = this.guard;

        try {
            task.run();
        } finally {
            guard.run();
        }
    }
}
