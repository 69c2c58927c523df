/*
 * Wraps the app's default SharedPreferences with fixed fallbacks: false, 0, an empty set, or 0 for
 * missing keys.
 */
package flar2.homebutton.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The older screens' view of the app's settings: the default SharedPreferences, the same ones
 * app.PrefUtils and the preference screens read and write.
 */
public class SettingsStore {

    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply() queues the disk write, but later reads through the same preferences already see
        // the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public Set<String> getStringSet(String key) {
        // Android's docs say a set returned by getStringSet must not be modified in place. Store a
        // changed copy through putStringSet instead.
        return prefs.getStringSet(key, new HashSet<String>());
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * For ints stored as strings. A missing key parses "0" to 0, and a non-numeric string throws
     * NumberFormatException.
     */
    public int getParsedInt(String key) {
        return Integer.parseInt(prefs.getString(key, "0"));
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
