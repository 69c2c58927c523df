package app;

import java.io.File;

/**
 * Root (su) checks.
 */
public class RootUtils {

    // True when an Android su binary runs "id" successfully, that is root was granted.
    public static boolean hasRootAccess() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                try {
                    return Runtime.getRuntime().exec(new String[]{dir + "su", "-c", "id"}).waitFor() == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
