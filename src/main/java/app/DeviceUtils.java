package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.File;

/**
 * What the device has (Bixby, Active Edge, assist key, TV), and the key server the service starts
 * and stops.
 */
public class DeviceUtils {

    public static Intent[] intents;

    public static boolean hasBixbyKey() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static boolean hasEdgeSensor() {
        return usesElmyraService() || Build.DEVICE.contains("coral") || Build.DEVICE.contains("flame");
    }

    public static boolean usesElmyraService() {
        return Build.DEVICE.equals("walleye") || Build.DEVICE.equals("taimen") || Build.DEVICE.contains("crosshatch") || Build.DEVICE.contains("blueline");
    }

    public static boolean usesExternalKeyBox() {
        return hasBixbyKey();
    }

    public static boolean hasAssistKey() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_ASSIST);
    }

    public static boolean fileExists(String path, boolean root) {
        return root ? ShellCommand.run("ls " + path).contains(path) : new File(path).exists();
    }

    public static boolean isKeycodeServerEnabled() {
        return PrefUtils.getBoolean("pref_simulate_keycodes") && !PrefUtils.getBoolean("keycode_server_disabled");
    }

    public static boolean isToastEnabled(Context context) {
        return !PrefUtils.getBoolean("pref_hide_toast");
    }

    public static void prepareShell(Context context) {
        new File(context.getFilesDir(), "shell").mkdirs();
    }

    public static boolean shouldControlRinger(boolean ringerControl) {
        return ringerControl;
    }

    // The key server client: it starts the keyevent binary and passes its lines to AppUtils.keyEventListener.
    public static KeyEventClient client;

    public static boolean startServer(String dir, boolean root) {
        AppUtils.rootAvailable = root;
        client = new KeyEventClient();
        return !client.stopped;
    }

    public static void stopServer() {
        if (client != null) {
            client.stop();
        }
    }

    public static boolean checkInputAccess() {
        return new File("/dev/input").canRead();
    }

    public static boolean checkSensorAccess() {
        return new File("/dev/elmyra").exists();
    }

    public static boolean isAccessibilityReady(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isDefaultEnabled() {
        return true;
    }
}
