package flar2.homebutton.adapters;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import flar2.homebutton.MainActivity;

/**
 * Preference that picks an action or app for a button; s is the per-button screen it reports to.
 */
public class AppPickerPref extends Preference {

    public static MainActivity.ButtonSettingsFragment s;

    public AppPickerPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
