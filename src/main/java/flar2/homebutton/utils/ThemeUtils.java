package flar2.homebutton.utils;

import android.app.Activity;

import flar2.homebutton.R;

/**
 * Theme of the older screens, picked from the same settings as their dialog styles.
 */
public class ThemeUtils {

    /** One-shot: the next screen opens with a fade instead of the slide. */
    public static boolean fadeTransition;

    public static void applyTheme(Activity activity) {
        SettingsStore settings = new SettingsStore(activity);
        if (settings.getBoolean("pref_contrast")) {
            activity.setTheme(R.style.theme_contrast);
        } else if (settings.getInt("pref_color") == 4) {
            activity.setTheme(R.style.theme_aqua);
        } else if (settings.getInt("pref_color") == 5) {
            activity.setTheme(R.style.theme_orange);
        } else if (settings.getInt("pref_color") == 6) {
            activity.setTheme(R.style.theme_pink);
        } else {
            activity.setTheme(R.style.theme_blue);
        }
    }
}
