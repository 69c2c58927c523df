/*
 * Builds the donation screen under Robolectric, checks the four price labels it fills in, then
 * taps one choice and expects a billing-unavailable toast while the app still does not report
 * itself active.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    @Test
    public void showsFourChoicesAndATapEndsUnpaid() throws InterruptedException {
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // ProActivityTest's settle step runs before any price label is read.
        ProActivityTest.settle();
        assertEquals("$0.99", ((TextView) activity.findViewById(R.id.price_coffee)).getText().toString());
        assertEquals("$2.99", ((TextView) activity.findViewById(R.id.price_beer)).getText().toString());
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.price_lunch)).getText().toString());
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.price_dinner)).getText().toString());
        // The dinner card is the only tap, and billing is unavailable here, so the expected
        // outcome is a toast rather than a purchase.
        activity.findViewById(R.id.dinner_card).performClick();
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(HomeButtonApplication.isActive());
    }
}
