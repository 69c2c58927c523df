/*
 * A thread that sets its Android thread priority inside run, since setThreadPriority applies to
 * the calling thread, before the Runnable's work starts.
 */
package app;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(Runnable runnable, String str, int i) {
        super(runnable, str);
        this.priority = i;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}
