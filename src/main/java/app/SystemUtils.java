package app;

import android.content.Context;

/**
 * Root key injection for the service.
 */
public class SystemUtils {

    public static void sendKeyEvent(Context context, String keyCode) {
        ShellCommand.run("input keyevent " + keyCode);
    }
}
