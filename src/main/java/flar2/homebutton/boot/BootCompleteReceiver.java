package flar2.homebutton.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.TouchSetupService;

/**
 * Listen for the boot complete broadcast and start {@link TouchSetupService}
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            TouchSetupService.start(context);
        }
        catch(IllegalStateException e){
        }
    }

}
