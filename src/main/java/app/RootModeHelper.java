package app;

import android.content.Context;

/**
 * Chooses how the logcat monitor reads key lines (root, InputReader, Elmyra, WindowManager) and
 * restarts it with that choice.
 */
public class RootModeHelper {

    public static void apply(Context context, boolean root) {
        applySettings(context, root, AppContext.inputReaderMode, AppContext.elmyraMode, AppContext.windowManagerMode, AppContext.disabled);
    }

    public static void applySettings(Context context, boolean root, boolean inputReader, boolean elmyra, boolean windowManager, boolean disabled) {
        // The callers are the service, which takes the monitor's lines.
        AppContext.lineListener = (LineListener) context;
        AppContext.rootMode = root;
        AppContext.inputReaderMode = inputReader;
        AppContext.elmyraMode = elmyra;
        AppContext.windowManagerMode = windowManager;
        AppContext.disabled = disabled;
        AppContext.reset();
        AppContext.monitor = new LogcatMonitor();
    }
}
