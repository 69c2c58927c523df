/*
 * Gives each thread its own ThreadEngine: the first current() call on a thread creates a
 * ThreadEngineImpl bound to that thread and keeps it in the ThreadLocal for later calls.
 */
package app;

public final class PerThreadHolder {
   public static final PerThreadHolder INSTANCE = new PerThreadHolder();
   public static final ThreadLocal threadLocal = new ThreadLocal();

   public static ThreadEngine current() {
      ThreadLocal currentThread = threadLocal;
      ThreadEngine engine = (ThreadEngine)currentThread.get();
      if (engine == null) {
         engine = new ThreadEngineImpl(Thread.currentThread());
         currentThread.set(engine);
      }

      return engine;
   }
}
