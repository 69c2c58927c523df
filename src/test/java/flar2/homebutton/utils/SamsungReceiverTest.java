/*
 * Sends package broadcasts for an unrelated package and for the Samsung buttons package to
 * SamsungReceiver, and counts the samsungbuttonsChanged broadcasts that follow.
 */
package flar2.homebutton.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SamsungReceiverTest {

    @Test
    public void onlyTheSamsungButtonsPackageChangeIsPassedOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric drops the manifest filter's data scheme, so the package broadcasts are addressed to the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")).setClass(app, SamsungReceiver.class));
        // This replace event names the watched package, unlike the add event above, so only this
        // one should be passed on.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:flar2.samsungbuttons")).setClass(app, SamsungReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        int changed = 0;
        // The shadow lists every broadcast, the two sent here included, but only the receiver's
        // own carry this action, so a count of 1 means exactly one was passed on.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("samsungbuttonsChanged".equals(sent.getAction())) changed++;
        }
        assertEquals(1, changed);
    }
}
