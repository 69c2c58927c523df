/*
 * Callback that receives text one line at a time.
 */
package app;

public interface LineListener {
    void onLine(String str);
}
