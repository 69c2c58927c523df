/*
 * Dismisses the notification whose id comes in the ss_cancel_id extra, and does nothing else. An
 * intent without that extra is ignored. A non-int value leaves the default id of 0 to be
 * cancelled.
 */
package flar2.homebutton.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("ss_cancel_id")) return;

        int cancelNotifId = 0;
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cancelNotifId = intent.getIntExtra("ss_cancel_id",cancelNotifId);
        // Dismiss the notification that brought us here.
        nm.cancel(cancelNotifId);

    }

}
