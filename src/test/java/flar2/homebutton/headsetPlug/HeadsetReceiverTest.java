/*
 * Posts a notification with id 7, sends HeadsetReceiver an explicit broadcast whose cancel_notif
 * extra is 7, and checks that the notification manager is left with none.
 */
package flar2.homebutton.headsetPlug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetReceiverTest {

    @Test
    public void notificationActionCancelsTheNotificationItNames() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification.Builder(app, "headset").setSmallIcon(android.R.drawable.ic_media_play).build());
        assertEquals(1, shadowOf(nm).size());
        // An explicit component intent, so only HeadsetReceiver gets it; the extra is an int
        // matching the posted id.
        app.sendBroadcast(new Intent(app, HeadsetReceiver.class).putExtra("cancel_notif", 7));
        // Broadcasts are delivered on the main looper, so the receiver runs only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }
}
