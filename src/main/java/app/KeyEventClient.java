/*
 * Starts the source of key-event lines and tears it down again. With root, the constructor
 * launches the helper through su when one of four feature preferences is on; without root it may
 * launch the helper directly or only set client flags. It then starts ShellReaderThread, which
 * reads lines from inputStream or a loopback socket, and stop closes the socket or kills the
 * helper, then closes the stream, interrupts the reader and destroys the process.
 */
package app;

import java.io.InputStream;
import java.net.Socket;
import java.util.Scanner;

public final class KeyEventClient {
    public Process process;
    public boolean stopped;
    public InputStream inputStream;

    public final ShellReaderThread readerThread = new ShellReaderThread(this);
    public Socket socket;
    public Scanner scanner;

    public KeyEventClient() {
        String[] strArr = {"su", "-c", "/data/data/com.example.homebutton/files/keyevent r"};
        try {
            if (AppUtils.rootAvailable) {
                if (PrefUtils.getBoolean("pref_screenoff") || PrefUtils.getBoolean("pref_wg_enabled") || PrefUtils.getBoolean("pref_assist_enabled") || PrefUtils.getBoolean("pref_bixby_enabled")) {
                    Process start = new ProcessBuilder(strArr).redirectErrorStream(true).start();
                    this.process = start;
                    this.inputStream = start.getInputStream();
                }
            } else if (!PrefUtils.getBoolean("pref_shizuku") || !PrefUtils.getBoolean("pref_screenoff")) {
                if (!PrefUtils.getBoolean("pref_bixby_enabled")) {
                    if (PrefUtils.getBoolean("pref_screenoff_noroot")) {
                        PrefUtils.putBoolean("noroot_client", true);
                    }
                } else {
                    PrefUtils.putBoolean("bixby2_client", true);
                    Process start3 = new ProcessBuilder("/data/data/com.example.homebutton/files/keyevent", "s").redirectErrorStream(true).start();
                    this.process = start3;
                    this.inputStream = start3.getInputStream();
                }
            }
            try {
                // The reader thread starts even when no process was launched, since its socket
                // mode reads without one.
                this.readerThread.start();
            } catch (Exception ignored) {
                stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public final void stop() {
        try {
            // With the root preference the helper is killed by name; otherwise the stopped flag
            // ends the reader's socket loop and closing the socket unblocks a pending read.
            if (PrefUtils.getBoolean("pref_root")) {
                ShellCommand.run("killall keyevent");
            } else {
                this.stopped = true;
                this.socket.close();
            }
        } catch (Exception ignored) {
        }
        try {
            InputStream inputStream = this.inputStream;
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored2) {
        }
        try {
            this.readerThread.interrupt();
        } catch (Exception ignored3) {
        }
        try {
            Process process = this.process;
            if (process != null) {
                process.destroy();
            }
        } catch (Exception ignored4) {
        }
        if (!AppUtils.rootAvailable) {
            PrefUtils.putBoolean("bixby2_client", false);
        }
        this.stopped = true;
    }
}
