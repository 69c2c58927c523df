/*
 * Tests the blank screen together with the connected accessibility service. The SCREEN_ON
 * broadcast makes the service close it, a manually set brightness is forced to 0 while it shows
 * and restored on pause, and below Android 9 with alt lock enabled a screen-off mapped key starts
 * it.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import app.PrefUtils;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void screenOnMakesTheServiceCloseTheBlankScreen() throws Exception {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        // As Android does: finds the accessibility service through its manifest filter and connects it.
        HomeButtonService service = connected.connect();
        assertFalse(blank.isFinishing());
        // The broadcast reaches the service's receiver, and idling delivers it so the service can
        // finish the blank activity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blank.isFinishing());
    }

    @Test
    public void leavingTheBlankScreenPutsAManualBrightnessBack() throws Exception {
        // The user has set the brightness by hand.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Manual mode at 120, which is the value that should come back.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        org.robolectric.android.controller.ActivityController<BlankActivity> blank = Robolectric.buildActivity(BlankActivity.class).setup();
        // While the blank screen shows, brightness is 0.
        assertEquals(0, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Pausing is enough to restore it; stop or destroy is not needed.
        blank.pause();
        assertEquals(120, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void screenOffKeyBelowAndroid9WithAltLockStartsTheBlankScreen() throws Exception {
        PrefUtils.putBoolean("pref_alt_lock", true);
        PrefUtils.putBoolean("pref_back_enabled", true);
        // Maps a single back tap to the screen-off action.
        PrefUtils.putString("pref_back_single_tap", "#Intent;action=homebutton.intent.action.SCREEN_OFF;S.prefLabel=Screen off;i.mode=0;end");
        HomeButtonService service = connected.connect();
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK 27 to take the pre-Android 9 path. The finally block restores the real level
        // so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            long now = SystemClock.uptimeMillis();
            // A down followed by an up on the same key makes one single tap.
            service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            Intent started = null;
            // The action runs on the application's executor.
            for (int i = 0; i < 100 && started == null; i++, Thread.sleep(20)) {
                started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            }
            // If nothing was started, started is still null and the test fails here.
            assertEquals(BlankActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
