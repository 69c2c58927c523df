package flar2.homebutton.colorPicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.PrefUtils;

import flar2.homebutton.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerHelperTest {

    // The settings list is one instance for the process (MainActivity's lazy singleton): each test's activity gets a fresh one.
    @Before
    public void freshSettingsList() {
        MainActivity.settingsFragment = null;
    }

    @Test
    public void tappingASwatchSavesTheThemeColour() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showColorPicker();
        shadowOf(Looper.getMainLooper()).idle();
        // Swatches in palette order: blue, aqua, orange, pink; the third is orange.
        ((ViewGroup) activity.colorPicker.palette.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, PrefUtils.getInt("pref_color"));
    }
}
