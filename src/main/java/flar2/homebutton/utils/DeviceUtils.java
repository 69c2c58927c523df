package flar2.homebutton.utils;

import android.content.Context;
import android.os.StatFs;

/**
 * Device checks.
 */
public class DeviceUtils {

    // Size of the storage that holds the app's files.
    public static long getStorageBytes(Context context) {
        return new StatFs(context.getFilesDir().getPath()).getTotalBytes();
    }
}
