/*
 * Applies stored home-button settings to kernel sysfs nodes on a worker thread. The static start
 * method launches it from a Context, and onHandleIntent reads SettingsStore and issues up to two
 * shell commands, but only on HTC devices with the root preference set. Any IllegalStateException
 * is swallowed, so a failure leaves the settings unapplied without an error.
 */
package flar2.homebutton.boot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import flar2.homebutton.utils.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;

public class SetupIntentService extends IntentService {


    public SetupIntentService() {
        // The name given to the superclass names the IntentService worker thread.
        super("SetupIntentService");
    }

    /**
     * Starts this service.
     */
    public static void start(Context context) {
        // A null context is ignored, and no service is started.
        if( context == null ) {
            return;
        }
        context.startService(new Intent(context, SetupIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SettingsStore prefs = new SettingsStore(this);
            // The contains check on Build.MANUFACTURER is case-sensitive. The enable node only
            // ever gets 1 and is left alone when the feature is off. The vibration value is
            // written whenever the key exists, even when the feature is disabled: for example,
            // stored 3 becomes "echo 3 > /sys/homebutton/vib_strength".
            if (Build.MANUFACTURER.contains("HTC") && prefs.getBoolean("pref_root")) {
                if (prefs.getBoolean("pref_home_enabled")) {
                    DeviceUtils.runCommand("echo 1 > /sys/homebutton/enable");
                }
                if (prefs.contains("pref_home_vibrate")) {
                    DeviceUtils.runCommand("echo " + prefs.getInt("pref_home_vibrate") + " > /sys/homebutton/vib_strength");
                }
            }

        }
        catch(IllegalStateException e) {
        }
    }
}
