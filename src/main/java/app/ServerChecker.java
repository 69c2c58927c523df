package app;

import android.os.AsyncTask;

/**
 * The keycode server on the local socket: sendCommand sends one line through SocketSendTask and
 * reports whether the server took it.
 */
public class ServerChecker {

    public boolean sendCommand(String command) {
        try {
            return new SocketSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command).get();
        } catch (Exception e) {
            return false;
        }
    }
}
