/*
 * Callback contract through which button cards report a tap or a deletion with the card's shown
 * keycode text.
 */
package app;

public interface ButtonActionListener {
    void onButtonClick(String keycode);

    void onButtonDeleted(String keycode);
}
