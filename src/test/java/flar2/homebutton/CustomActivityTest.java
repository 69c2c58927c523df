/*
 * Tests the custom-buttons screen. Tapping the add button makes the screen listen, the connected
 * service reports the next key press, and on a touchscreen device a dialog confirms the key. The
 * key then appears as a card and is stored in pref_custom_buttons. The static helpers are shared
 * with CustomTVActivityTest, and disconnectService must run after each test.
 */
package flar2.homebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ButtonPrefActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyNamesShadow.class)
public class CustomActivityTest {

    /**
     * Static so the helper methods and the other test class share the one connected service.
     */
    static HomeButtonService connected;

    /** The accessibility service, connected; it reports pressed keys to a listening screen. */
    static HomeButtonService connectService() {
        // Builds HomeButtonService directly instead of resolving it through the manifest.
        connected = Robolectric.setupService(HomeButtonService.class);
        // A connected service is handed a list of system actions, so an empty one is set before
        // connecting.
        shadowOf(connected).setSystemActions(new ArrayList<AccessibilityNodeInfo.AccessibilityAction>());
        connected.onServiceConnected();
        return connected;
    }

    /** Its receivers stay registered with the process-wide LocalBroadcastManager until it is destroyed. */
    @After
    public void disconnect() {
        disconnectService();
    }

    static void disconnectService() {
        if (connected != null) connected.onDestroy();
        connected = null;
    }

    /**
     * Only ACTION_DOWN is sent. Idling delivers what the service posts to the listening screen.
     */
    static void pressKey(HomeButtonService service, int keyCode) {
        long now = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The RecyclerView creates child views only after measure and layout. The 1000x1000 bounds fit
     * the first card, and getChildAt(0) is null for an empty list.
     */
    static View firstCard(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.custom_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    /**
     * Returns null if the set was never stored.
     */
    static java.util.Set<String> storedButtons() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("pref_custom_buttons", null);
    }

    @Test
    public void pressedKeyBecomesACardThatOpensItsSettingsAndSurvivesRecreation() {
        // With a touchscreen, CustomActivity confirms the key in a dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        HomeButtonService service = connectService();
        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
        controller.get().findViewById(R.id.custom_fab).performClick();
        pressKey(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View card = firstCard(controller.get());
        assertEquals("MEDIA_PLAY_PAUSE", ((TextView) card.findViewById(R.id.button_label)).getText().toString());
        // 85 is KEYCODE_MEDIA_PLAY_PAUSE, shown as a string.
        assertEquals("85", ((TextView) card.findViewById(R.id.button_keycode)).getText().toString());
        // The running service now treats the key as a custom button.
        assertTrue(HomeButtonService.allowedPackages.contains("85"));

        // After recreation the card must come back from the stored preferences.
        controller.recreate();
        card = firstCard(controller.get());
        assertEquals("85", ((TextView) card.findViewById(R.id.button_keycode)).getText().toString());
        card.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ButtonPrefActivity.class.getName(), started.getComponent().getClassName());
        // The key code reaches the settings screen as a string extra.
        assertEquals("85", started.getStringExtra("flar2.homebutton.KEYCODE"));
    }

    @Test
    public void aKeyTheAppAlreadyMapsCannotBeAdded() {
        HomeButtonService service = connectService();
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
        activity.findViewById(R.id.custom_fab).performClick();
        // Volume up is a key the app already maps, so the dialog's OK button stays disabled.
        pressKey(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void deletingACardDropsItsKeyFromTheStoredSet() {
        // commit() writes synchronously, so the activity sees the set and the per-key flag when it
        // is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("pref_custom_buttons", new java.util.HashSet<>(java.util.Arrays.asList("25")))
                .putBoolean("25_enabled", true).commit();
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
        firstCard(activity).findViewById(R.id.button_delete).performClick();
        assertFalse(storedButtons().contains("25"));
        // Deleting also removes the key's own enabled preference, not just its entry in the set.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("25_enabled"));
    }
}
