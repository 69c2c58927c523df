/*
 * Enables or disables the accessibility service component by class name, without the app's process
 * being killed.
 */
package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns the app's accessibility service component on or off.
 */
public class ServiceController {

    public static void setEnabled(boolean enabled, Context context) {
        // The class is given as a string, so it must match the service's fully qualified name.
        // DONT_KILL_APP keeps the running process alive during the change.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, "flar2.homebutton.HomeButtonService"),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
