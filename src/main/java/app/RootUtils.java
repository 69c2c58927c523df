package app;

import android.app.Activity;

import flar2.homebutton.R;

/**
 * Screen setup shared by the activities.
 */
public class RootUtils {

    // Set by a screen that wants the next one to fade in instead of sliding.
    public static boolean fadeOnCreate;

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
