/*
 * Static probes of the device, made from build fields, UI mode, keys, fixed paths, permissions and
 * preferences, plus a su-backed command runner. The fileExists method and RootUtils.startServer
 * both run commands through that runner. The only state kept here is the intent arrays and the
 * shared KeyEventClient, which startServer and stopServer manage.
 */
package app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import android.net.Uri;

/**
 * What the device is and has: vendor, TV, keys, root, permissions; and the root shell.
 */
public class DeviceUtils {

    /** Vendor screens where the app can be let run in the background. */
    public static Intent[] powerManagerIntents = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"))};

    /** Runs a command in a root shell and returns what it printed; "" when there is no root. */
    public static String runCommand(String command) {
        StringBuilder out = new StringBuilder();
        Process process = null;
        try {
            // The array form passes the whole command to su as one argument after -c. When su is
            // missing, exec throws and the method returns an empty string.
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Only standard output is read, so anything a failing command writes to standard error
            // is dropped.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            // Waits only after the output is drained, so the child cannot stall on a full pipe
            // first. The exit code is ignored.
            process.waitFor();
        } catch (Exception e) {
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return out.toString();
    }

    public static boolean isTv(Context context) {
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean hasHardwareKeyboard(Context context) {
        // Only a QWERTY keyboard counts; a 12-key keyboard or none returns false.
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    public static boolean useRingStream(boolean ringStream) {
        return ringStream;
    }

    public static boolean isSupportedDevice(Context context) {
        // Lowercases the manufacturer and matches a substring; the context is not read.
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static void openBatterySettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    public static void openAccessibilitySettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static boolean isRestrictedBuild(Context context) {
        return isTv(context);
    }

    public static boolean isActivityReady(Activity activity) {
        // Returns false for a null activity as well as for one that is finishing.
        return activity != null && !activity.isFinishing();
    }

    public static boolean hasWriteSecureSettings(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /** Pixel 2, 3 and 4 phones, whose squeezable sides send Active Edge. */
    public static boolean hasActiveEdge() {
        // Exact match on six device code names, whereas usesElmyraService matches two of them by
        // substring.
        return Build.DEVICE.equals("walleye") || Build.DEVICE.equals("taimen") || Build.DEVICE.equals("blueline")
                || Build.DEVICE.equals("crosshatch") || Build.DEVICE.equals("flame") || Build.DEVICE.equals("coral");
    }

    public static boolean isBixbySwitchDisabled(Activity activity) {
        try {
            // Returns true when that package is installed but disabled, and also when it is not
            // installed at all.
            return !activity.getPackageManager().getApplicationInfo("com.samsung.android.bixby.agent", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static boolean hasSuBinary() {
        // Checks three fixed paths only, while RootUtils.hasRootAccess also tries /su/bin and
        // actually runs su.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() || new File("/sbin/su").exists();
    }

    public static boolean hasRootManager() {
        return new File("/data/adb/magisk").exists() || new File("/system/app/Superuser.apk").exists();
    }

    public static boolean hasNavigationBar(Context context) {
        // A device with neither a permanent menu key nor a back key is taken to draw an on-screen
        // navigation bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isNoRootScreenOffUnsupported() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isBixbyDevice() {
        // Requires the substring manufacturer match plus API 24. hasBixby asks the same thing with
        // an exact manufacturer match.
        return Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isAssistDevice() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_ASSIST);
    }

    public static boolean fileExists(String path, boolean root) {
        // The root shell is tried only when the plain check fails and root is true. An ls error
        // goes to standard error and leaves the output empty, so the answer is false; an existing
        // path prints its name, so the answer is true.
        return new File(path).exists() || (root && !runCommand("ls " + path).isEmpty());
    }

    public static Intent[] intents = new Intent[0];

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

    public static boolean isKeycodeServerEnabled() {
        // Unset keys read false, so this is true only once pref_simulate_keycodes is on and
        // keycode_server_disabled is unset or false.
        return PrefUtils.getBoolean("pref_simulate_keycodes") && !PrefUtils.getBoolean("keycode_server_disabled");
    }

    public static boolean isToastEnabled(Context context) {
        // An unset key reads false, so toasts are on by default.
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
        // The root flag is written to AppUtils before the new client is built.
        AppUtils.rootAvailable = root;
        client = new KeyEventClient();
        // Success means the client did not report itself stopped right after construction.
        return !client.stopped;
    }

    public static void stopServer() {
        // Does nothing if startServer never ran; the reference to the client is kept after
        // stopping.
        if (client != null) {
            client.stop();
        }
    }

    public static boolean checkInputAccess() {
        // Tests read access on the /dev/input directory itself, not on the event files inside it.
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

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which gives a height of
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isSamsungDevice() {
        // This and the two checks below compare the whole manufacturer string, ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static boolean isHuaweiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    public static boolean isMiuiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    // Samsung phones from Android 7 on carry the Bixby key.
    public static boolean hasBixby() {
        return isSamsungDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static void requestIgnoreBatteryOptimization(Context context) {
        // The package: URI limits the system prompt to this app.
        context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    public static long getStorageBytes(Context context) {
        return context.getFilesDir().getUsableSpace();
    }
}
