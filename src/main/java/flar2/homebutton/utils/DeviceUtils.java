package flar2.homebutton.utils;

import android.content.Context;

/**
 * Device facts for the older classes.
 */
public class DeviceUtils {

    public static long getStorageBytes(Context context) {
        return context.getFilesDir().getTotalSpace();
    }
}
