/*
 * Cancels the notification whose id arrives in the cancel_notif extra. Intents without that extra
 * are ignored, so the default of 0 is never used for them.
 */
package flar2.homebutton.headsetPlug;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.hasExtra("cancel_notif")) return;
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(intent.getIntExtra("cancel_notif", 0));

    }

}
