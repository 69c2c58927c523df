/*
 * Broadcasts "samsungbuttonsChanged" when the incoming intent's data Uri text contains
 * "flar2.samsungbuttons". A missing Uri throws inside the try and is swallowed, so nothing is
 * sent.
 */
package flar2.homebutton.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SamsungReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Uri data = intent.getData();
            if (data.toString().contains("flar2.samsungbuttons")) {
                context.sendBroadcast(new Intent("samsungbuttonsChanged"));
            }
        }
        catch (Exception e) {
            //getData is null
        }
    }

}
