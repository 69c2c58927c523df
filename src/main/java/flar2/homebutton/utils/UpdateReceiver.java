/*
 * Sends an in-process "screenoffChanged" broadcast through LocalBroadcastManager and asks the
 * running HomeButtonService to reload its action map. Every exception is swallowed.
 */
package flar2.homebutton.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import flar2.homebutton.HomeButtonService;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Context applicationContext = context.getApplicationContext();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            Intent i = new Intent("screenoffChanged");
            broadcastManager.sendBroadcast(i);

            // If serviceRef or the value its get returns is null, the NullPointerException is
            // caught; the local broadcast above has already been sent by then.
            HomeButtonService.serviceRef.get().loadActionMap();
        }
        catch (Exception e) {
        }
    }

}
