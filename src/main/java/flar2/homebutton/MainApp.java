/*
 * Sets up the application process by storing a default "pref_color" value of 2 on first launch,
 * and exposes a static ready flag plus a storage-size query that defers to DeviceUtils.
 */
package flar2.homebutton;

import android.app.Application;
import android.content.Context;

import app.DeviceUtils;
import flar2.homebutton.utils.SettingsStore;

public class MainApp extends Application {

    private static boolean ready = true;
    SettingsStore prefs;

    public static boolean isReady() {
        return ready;
    }

    public static void setReady() {
        MainApp.ready = true;
    }

    // Reads the flag without using it
    public static void checkReady() {
        boolean isReady = ready;
    }

    public static long getStorageBytes(Context context) {
        return DeviceUtils.getStorageBytes(context);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        prefs = new SettingsStore(this);

        // The default is written only when the key is absent, so a value already stored is kept on
        // every later launch.
        if (!prefs.contains("pref_color"))
            prefs.putInt("pref_color", 2);

    }

}
