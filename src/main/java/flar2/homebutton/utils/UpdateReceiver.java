package flar2.homebutton.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import flar2.homebutton.ButtonAccessibilityService;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Context applicationContext = context.getApplicationContext();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            Intent i = new Intent("screenoffChanged");
            broadcastManager.sendBroadcast(i);

            ButtonAccessibilityService.refresh();
        }
        catch (Exception e) {
        }
    }

}
