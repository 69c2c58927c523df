package flar2.homebutton.utils;

import android.content.Context;
import android.os.StatFs;

/**
 * Device facts for the older classes.
 */
public class DeviceUtils {

    /** Free bytes in the app's data folder. */
    public static long getStorageBytes(Context context) {
        return context.getFilesDir().getFreeSpace();
    }
}
