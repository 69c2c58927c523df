package app;

import android.app.Instrumentation;

/**
 * Sends one key press (down and up) through Instrumentation.
 */
public class KeyPressRunnable implements Runnable {

    public final int keyCode;

    public KeyPressRunnable(int keyCode) {
        this.keyCode = keyCode;
    }

    @Override
    public void run() {
        try {
            new Instrumentation().sendKeyDownUpSync(keyCode);
        } catch (Exception ignored) {
        }
    }
}
