/*
 * Opens the About screen and checks which preference entries it lists and what each tap starts:
 * another app screen for translate, and ACTION_VIEW store links for the others.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void listsItsEntriesWhoseTranslateAndLinksStartTheirScreens() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The entries live in a PreferenceFragment placed in the layout under about_fragment.
        PreferenceFragment about = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.about_fragment);
        assertNotNull(about.findPreference("devcheck"));
        // Without root the two root-only apps are not offered.
        assertNull(about.findPreference("hbm"));

        // getNextStartedActivity removes the intent it returns, so each check reads the start
        // caused by the tap just before it.
        MainActivityTest.tap(about, "translate");
        assertEquals(TranslateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MainActivityTest.tap(about, "devcheck");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The DevCheck entry opens its store page through a market: URI rather than a web link.
        assertEquals("market://details?id=examplevendor.devcheck", link.getDataString());
        MainActivityTest.tap(about, "rate");
        assertEquals("market://details?id=flar2.homebutton", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
