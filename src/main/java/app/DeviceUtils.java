package app;

import android.content.Context;

/**
 * Facts about the device and shortcuts to system screens.
 */
public class DeviceUtils {

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
