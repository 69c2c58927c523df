package app;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

public final class LocalSocketProbe {

    /**
     * Sends a message to the local server and reports whether it could be reached.
     *
     * @see SocketSendTask
     */
    public static boolean isLocalServerUp() {
        SocketSendTask fTask = new SocketSendTask();
        Boolean isUp;

        // Execute the local socket task
        String localDelineator = "x";

        try {
            // get() blocks the caller until the socket task finishes; never call this on the main
            // thread.
            isUp = (Boolean) fTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                     localDelineator).get();
        } catch (ExecutionException | InterruptedException e) {
            // Something went wrong... Assume the server is not up
            isUp = false;
        }
        // A null task result would throw here when unboxed; doInBackground only returns true or
        // false.
        return isUp;
    }
}
