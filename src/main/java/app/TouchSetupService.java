/*
 * Background intent service that waits ten seconds and then applies saved touch and button
 * preferences by running shell commands against sysfs nodes. When wake gestures are enabled, it
 * first stores the current sweep and double-tap values in preferences and then writes new ones. On
 * devices whose manufacturer matches the checked string and that have the root preference set, it
 * enables the home button and sets its vibration strength.
 */
package app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class TouchSetupService extends IntentService {

    public TouchSetupService() {
        super("SetupIntentService");
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        // The intent targets SetupService, not this abstract class.
        Intent intent = new Intent(context, SetupService.class);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Thread.sleep(1000 * 10);
            if (PrefUtils.getBoolean("pref_wg_enabled")) {
                // The old values are saved before they are overwritten below, trimmed of
                // surrounding whitespace.
                PrefUtils.putString("pref_olds2w", DeviceUtils.runCommand("cat /sys/android_touch/sweep2wake").trim());
                PrefUtils.putString("pref_olddt2w", DeviceUtils.runCommand("cat /sys/android_touch/doubletap2wake").trim());
                DeviceUtils.runCommand("echo 1 > /sys/android_touch/doubletap2wake");
                DeviceUtils.runCommand("echo 15 > /sys/android_touch/sweep2wake");
                DeviceUtils.runCommand("echo 1 > /sys/android_touch/wake_gestures");
            }
            if (Build.MANUFACTURER.contains("HTC") && PrefUtils.getBoolean("pref_root")) {
                if (PrefUtils.getBoolean("pref_home_enabled")) {
                    DeviceUtils.runCommand("echo 1 > /sys/homebutton/enable");
                }
                // Vibration strength is written only when the key has been stored, so a missing
                // preference leaves the node unchanged.
                if (PrefUtils.prefs().contains("pref_home_vibrate")) {
                    DeviceUtils.runCommand("echo " + PrefUtils.getInt("pref_home_vibrate") + " > /sys/homebutton/vib_strength");
                }
            }
        } catch (IllegalStateException | InterruptedException e) {
            // Ignored
        }
    }
}
