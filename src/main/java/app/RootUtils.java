package app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import flar2.homebutton.R;
import java.io.File;

/**
 * Root access: the su probe and the root-started key event server.
 */
public class RootUtils {

    public static boolean hasRootAccess() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                try {
                    return Runtime.getRuntime().exec(new String[]{dir + "su", "-c", "id"}).waitFor() == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    public static void recreate(Activity activity) {
        activity.recreate();
    }

    /** Makes the app's external files folder, where the setup scripts are looked for. */
    public static void prepareSetup(Context context, boolean root) {
        context.getExternalFilesDir(null);
    }

    /** Runs the key event server script with root, from the folder the ADB dialogs name. */
    public static void startServer(Context context) {
        String dir = Build.VERSION.SDK_INT > 30 ? "/sdcard/Android/data/" + context.getPackageName() : "/data/data/" + context.getPackageName();
        DeviceUtils.runCommand("sh " + dir + "/keyevent.sh");
    }

    // Set by a screen that wants the next one to fade in instead of sliding.
    public static boolean fadeOnCreate;

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
