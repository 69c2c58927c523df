/*
 * Forwards a dialog click to MainActivity.accessRequestIgnoreBatteryOptimizations, together with
 * the context and package name this listener was built with.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;

import flar2.homebutton.MainActivity;

/**
 * Dialog button that asks to exempt the package from battery optimizations.
 */
public class BatteryOptionListener implements DialogInterface.OnClickListener {

    public final Context context;
    /**
     * This value is passed through unchanged on every click.
     */
    public final String packageName;

    public BatteryOptionListener(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.accessRequestIgnoreBatteryOptimizations(packageName, context, dialog, which);
    }
}
