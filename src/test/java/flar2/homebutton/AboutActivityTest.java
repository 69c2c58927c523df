package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Taps a preference the way a user does: through the fragment's list. */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsEntriesWhoseTranslateAndLinksStartTheirScreens() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PreferenceFragment about = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.about_fragment);
        assertNotNull(about.findPreference("devcheck"));
        // Without root the two root-only apps are not offered.
        assertNull(about.findPreference("hbm"));

        tap(about, "translate");
        assertEquals(TranslateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(about, "devcheck");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=examplevendor.devcheck", link.getDataString());
        tap(about, "rate");
        assertEquals("market://details?id=flar2.homebutton", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
