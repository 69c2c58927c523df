/*
 * Sends the two automation actions without naming a receiver, so they reach SnoozeReceiver only
 * through its manifest filter. Then it checks that the snooze toggle and snooze broadcasts both go
 * out.
 */
package flar2.homebutton.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnoozeReceiverTest {

    @Test
    public void automationActionsReachTheManifestReceiverAndBecomeSnoozeBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("flar2.homebutton.TOGGLE_REMAPPING"));
        app.sendBroadcast(new Intent("flar2.homebutton.PAUSE_REMAPPING"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // Both resulting actions are only checked to be present, not which input produced which;
        // the list is printed if either is missing.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
        assertTrue(actions.toString(), actions.contains("BM_ACTION_TOGGLE_SNOOZE"));
        assertTrue(actions.toString(), actions.contains("BM_ACTION_SNOOZE"));
    }
}
