/*
 * Static getters and setters over the default SharedPreferences. Each call fetches the preferences
 * again through AppContext.wrappedContext, so that context must be set before the first use. Unset
 * keys read as false, an empty string, 0 or an empty set. Every write uses apply, which returns
 * before the value reaches disk.
 */
package app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.HashSet;

/**
 * The app's settings: the default SharedPreferences, the same ones the preference screens write.
 */
public class PrefUtils {

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.wrappedContext);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        // An unset key gives an empty string rather than null.
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * The number is kept as text. An unset key parses "0" to 0, and stored text that is not a
     * whole number throws NumberFormatException.
     */
    public static long getLong(String key) {
        return Long.parseLong(prefs().getString(key, "0"));
    }

    public static Set<String> getStringSet(String key) {
        // A fresh empty HashSet is the default on each call, so an unset key does not yield null.
        return prefs().getStringSet(key, new HashSet<String>());
    }

    public static void putStringSet(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }
    /**
     * Runs a while after MainActivity starts (scheduleDelayedTask); the first commit holds no body
     * for it, so it does nothing.
     */
    public static class ActivityTask implements Runnable {

        public final Activity activity;

        public ActivityTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
        }
    }
}
