/*
 * Translates three public remapping actions into the app's internal snooze broadcasts: TOGGLE maps
 * to BM_ACTION_TOGGLE_SNOOZE, PAUSE to BM_ACTION_SNOOZE and RESUME to BM_ACTION_UNSNOOZE. Any
 * other action sends nothing.
 */
package flar2.homebutton.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            String action = intent.getAction();
            Intent snoozeIntent;

            // A switch on a null action string throws a NullPointerException, which the catch
            // below swallows, so an intent without an action is ignored.
            switch (action) {
                case "flar2.homebutton.TOGGLE_REMAPPING":
                    snoozeIntent = new Intent("BM_ACTION_TOGGLE_SNOOZE");
                    break;
                case "flar2.homebutton.PAUSE_REMAPPING":
                    snoozeIntent = new Intent("BM_ACTION_SNOOZE");
                    break;
                case "flar2.homebutton.RESUME_REMAPPING":
                    snoozeIntent = new Intent("BM_ACTION_UNSNOOZE");
                    break;
                default:
                    return;
            }

            context.sendBroadcast(snoozeIntent);
        } catch (Exception e) {}
    }
}
