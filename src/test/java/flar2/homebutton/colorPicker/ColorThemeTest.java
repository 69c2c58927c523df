/*
 * Picks a colour in MainActivity's colour picker and checks that, after the activity is recreated,
 * a button screen opened from the settings list has a background in that colour. Marking the
 * accessibility service enabled lets the button screens open. Clearing
 * MainActivity.settingsFragment before each test stops an activity from reusing a fragment made
 * for an earlier one.
 */
package flar2.homebutton.colorPicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import flar2.homebutton.MainActivity;
import flar2.homebutton.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorThemeTest {

    // The settings list is one instance for the process (MainActivity's lazy singleton): each test's activity gets a fresh one.
    @Before
    public void freshSettingsList() {
        MainActivity.settingsFragment = null;
    }

    @Test
    public void pickedColourRecoloursAButtonScreen() {
        // The service is on, so the button screens open.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "flar2.homebutton/flar2.homebutton.HomeButtonService");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().showColorPicker();
        shadowOf(Looper.getMainLooper()).idle();
        // The pink swatch, fourth in the palette; the pick recreates the activity.
        ((ViewGroup) controller.get().colorPicker.palette.getChildAt(0)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds a new one from saved state, so the new
        // instance shows the picked colour.
        MainActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        // The root adapter's positions match the list view rows, so the index of the "volup" entry
        // is also the row to click.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && "volup".equals(((Preference) adapter.getItem(i)).getKey())) {
                ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The same container now holds the volup screen's fragment, which replaced the settings
        // list.
        PreferenceFragment volup = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        // The background is expected to be a plain ColorDrawable equal to the darkPink resource.
        assertEquals(activity.getResources().getColor(R.color.darkPink), ((ColorDrawable) volup.getView().getBackground()).getColor());
    }
}
