/*
 * Runs the reading side of KeyEventClient and passes each received line to the app's key-event
 * listener. In no-root or Shizuku screen-off mode it connects to a local port, sends a fixed
 * handshake line and reads replies until the stream ends or the client is stopped; otherwise it
 * reads lines from the client's process output. It writes the client's socket, scanner and stopped
 * fields and calls the client's stop once reading ends.
 */
package app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Scanner;

public final class ShellReaderThread extends Thread {
    public final KeyEventClient client;

    public ShellReaderThread(KeyEventClient keyEventClient) {
        this.client = keyEventClient;
    }

    @Override
    public final void run() {
        // Raises this thread's scheduling priority above the default before any reading starts.
        android.os.Process.setThreadPriority(-2);
        boolean b = PrefUtils.getBoolean("pref_screenoff_noroot");
        KeyEventClient keyEventClient = this.client;
        if (b || (PrefUtils.getBoolean("pref_shizuku") && PrefUtils.getBoolean("pref_screenoff"))) {
            if (PrefUtils.getBoolean("pref_screenoff_noroot")) {
                PrefUtils.putBoolean("noroot_client", true);
            }
            // Read key events from the local helper over a loopback socket.
            BufferedReader bufferedReader = null;
            // Both are declared outside the try so the catch can close them; if the connection
            // fails first they are still null, the close throws, and the inner catch just returns.
            PrintWriter printWriter = null;
            try {
                InetAddress byName = InetAddress.getByName("127.0.0.1");
                keyEventClient.socket = new Socket(byName, 12548);
                printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(keyEventClient.socket.getOutputStream())), true);
                printWriter.println("k45tT8s1");
                bufferedReader = new BufferedReader(new InputStreamReader(keyEventClient.socket.getInputStream()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null || keyEventClient.stopped) {
                        break;
                    }
                    AppUtils.keyEventListener.onLine(readLine);
                }
                bufferedReader.close();
                printWriter.close();
                keyEventClient.socket.close();
                return;
            } catch (Exception ignored) {
                try {
                    bufferedReader.close();
                    printWriter.close();
                    return;
                } catch (Exception ignored2) {
                    return;
                }
            }
        }
        // Clears the flag, which stop sets, so the process-reading loop can begin.
        keyEventClient.stopped = false;
        try {
            while (!keyEventClient.stopped) {
                InputStream inputStream = keyEventClient.inputStream;
                if (inputStream != null) {
                    keyEventClient.scanner = new Scanner(inputStream);
                    while (!keyEventClient.stopped && keyEventClient.scanner.hasNextLine()) {
                        AppUtils.keyEventListener.onLine(keyEventClient.scanner.nextLine());
                    }
                }
                // Since stop sets stopped, the outer loop runs once: when the output ends or a
                // stop is requested, the client is torn down.
                keyEventClient.stop();
            }
        } catch (Exception ignored3) {
        }
        try {
            Scanner scanner = keyEventClient.scanner;
            if (scanner != null) {
                scanner.close();
            }
        } catch (Exception ignored4) {
        }
        keyEventClient.stop();
    }
}
