/*
 * Callback that receives one line of text per call.
 */
package app;

public interface LogLineListener {
    void onLine(String line);
}
