/*
 * Creates PriorityThread instances that all share one fixed name and the priority value 10,
 * applied when each thread begins running.
 */
package app;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
    public final String name;
    public final int priority;

    public PriorityThreadFactory() {
        this.name = "fonts-androidx";
        this.priority = 10;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable, this.name, this.priority);
    }
}
