/*
 * Shows that Home pressed on the lock screen, with the lock-screen-off option on and the app as
 * active device admin, makes the service perform the lock-screen global action.
 */
package flar2.homebutton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;


import app.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonMapperAdminTest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void homeOnTheLockScreenTurnsTheScreenOffThroughTheDeviceAdmin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.putBoolean("pref_lockscreen_off", true);
        // Registers the app's admin component as active so the admin path is available.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, ButtonMapperAdmin.class));
        // Restricted input mode is how the keyguard reports that the lock screen is showing.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        HomeButtonService service = connected.connect();
        long now = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0));
        service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0));
        // The screen is turned off through the accessibility global action, which the shadow
        // records.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN));
    }
}
