package app;

import android.content.Context;

/**
 * Process-wide state shared by the app's classes: the application context, set by the application.
 */
public class AppContext {

    public static Context wrappedContext;

    // The logcat monitor feeding lineListener, and how it reads key lines (RootModeHelper sets these).
    public static LineListener lineListener;
    public static LogcatMonitor monitor;
    public static boolean disabled;
    public static boolean rootMode;
    public static boolean inputReaderMode;
    public static boolean elmyraMode;
    public static boolean windowManagerMode;

    public static void reset() {
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
    }
}
