package app;

import android.content.Context;

/**
 * Device checks and facts.
 */
public class DeviceUtils {

    public static long getStorageBytes(Context context) {
        return context.getFilesDir().getUsableSpace();
    }
}
