package app;

import android.view.View;

/**
 * Callback types MainActivity keeps as fields, and the queue of pending actions it checks before
 * it reports the service ready.
 */
public class ActionCallbacks {

    public static boolean blocked;
    public static int pending;

    public interface ClickListener extends View.OnClickListener {
    }

    public interface ViewAction {
        void run();
    }

    public interface VoidAction {
        void run();
    }

    public static int pendingCount() {
        return pending;
    }

    public static void clearPending() {
        pending = 0;
    }
}
