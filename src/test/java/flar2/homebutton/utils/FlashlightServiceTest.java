/*
 * Follows the flashlight toggle from a broadcast to FlashlightService and back. The toggle starts
 * the service, which runs in the foreground with a notification. Sending that notification's
 * intent delivers a second start that makes the service stop itself. Robolectric only records
 * started services, so the test builds FlashlightService from each recorded intent and drives its
 * start commands in order.
 */
package flar2.homebutton.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;


import flar2.homebutton.ConnectedService;
import flar2.homebutton.HomeButtonService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FlashlightServiceTest {

    @Rule
    public final ConnectedService connected = new ConnectedService();

    @Test
    public void flashlightToggledOnByTheServiceIsTurnedOffFromItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeButtonService service = connected.connect();
        app.sendBroadcast(new Intent("homebutton.intent.action.TOGGLE_FLASHLIGHT"));
        // Runs the queued main-thread work, so the broadcast reaches its receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashlightService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand for the first start; the service must be in the foreground
        // and still running after it.
        ServiceController<FlashlightService> torch = Robolectric.buildService(FlashlightService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(torch.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertFalse(shadowOf(torch.get()).isStoppedBySelf());

        // The notification's action sends the toggle to the service again, which turns the torch off.
        shown.contentIntent.send();
        // The second start, with start id 2, goes to the same running instance rather than a new
        // one.
        torch.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
    }
}
