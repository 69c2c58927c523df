package app;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends a single line to the local socket server.
 *
 * @see #doInBackground(String[])
 */
public final class SocketSendTask extends AsyncTask<String, Void, Boolean> {

    public SocketSendTask() {
    }

    /**
     * @param params Message to be sent to the server.
     *
     * @return {@code true} if the message has been sent, {@code false} if an I/O exception is thrown.
     */
    @Override
    public final Boolean doInBackground(String... params) {
        // Only the first parameter is sent; calling with no parameters throws
        // ArrayIndexOutOfBoundsException.
        String content = params[0];

        try {
            // Local socket server is active on the following host and port
            String SERVER_HOST = "127.0.0.1";
            int SERVER = 12548;

            // Send the message to the server
            InetAddress address = InetAddress.getByName(SERVER_HOST);
            // Connection failure throws IOException, which is reported as false.
            Socket socket = new Socket(address, SERVER);
            // Autoflush is on, so println pushes the line before the socket is closed.
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);

            out.println(content);
            // Not reached if println path throws; an I/O error before this leaves the socket open.
            socket.close();
        } catch (IOException e) {
            // Server not up or an I/O error occurred
            return false;
        }
        return true;
    }
}
