/*
 * Exercises the TV variant with no touchscreen. There the first pressed key becomes a card at
 * once, without a confirmation dialog, it survives recreation, and deleting it removes its code
 * from the stored set. It reuses CustomActivityTest's static service helpers.
 */
package flar2.homebutton;

import static flar2.homebutton.CustomActivityTest.connectService;
import static flar2.homebutton.CustomActivityTest.firstCard;
import static flar2.homebutton.CustomActivityTest.pressKey;
import static flar2.homebutton.CustomActivityTest.storedButtons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyNamesShadow.class)
public class CustomTVActivityTest {

    /**
     * Destroys the service connected through connectService, whose receivers would otherwise
     * outlive the test.
     */
    @After
    public void disconnect() {
        CustomActivityTest.disconnectService();
    }

    @Test
    public void withoutTouchscreenTheFirstPressedKeyIsAddedAtOnceAndCanBeRemoved() {
        // No touchscreen makes this the path that skips the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        HomeButtonService service = connectService();
        ActivityController<CustomTVActivity> controller = Robolectric.buildActivity(CustomTVActivity.class).setup();
        // This layout starts listening for the next key.
        controller.get().findViewById(R.id.add_buttons_layout).performClick();
        pressKey(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        View card = firstCard(controller.get());
        assertEquals("MEDIA_PLAY", ((TextView) card.findViewById(R.id.button_label)).getText().toString());
        // 126 is KEYCODE_MEDIA_PLAY.
        assertEquals("126", ((TextView) card.findViewById(R.id.button_keycode)).getText().toString());

        // Recreation reloads the card from the stored set.
        controller.recreate();
        card = firstCard(controller.get());
        assertEquals("126", ((TextView) card.findViewById(R.id.button_keycode)).getText().toString());
        card.findViewById(R.id.button_delete).performClick();
        // The set itself still exists after the delete and no longer holds "126".
        assertFalse(storedButtons().contains("126"));
    }
}
