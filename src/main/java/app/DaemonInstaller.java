package app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies the keyeventd binary from the app's assets into its files folder and returns that file,
 * or null when the copy fails.
 */
public class DaemonInstaller {

    public static File extractBinary(Context context) {
        File file = new File(context.getFilesDir(), "keyeventd");
        try (InputStream in = context.getAssets().open("keyeventd"); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
