package flar2.homebutton.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listen for the boot complete broadcast and start {@link SetupIntentService}
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SetupIntentService.start(context);
        }
        catch(IllegalStateException e){
        }
    }

}
