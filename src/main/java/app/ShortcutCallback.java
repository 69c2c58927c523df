/*
 * Receives a picked shortcut's intent, name and icon, or its cancellation, and builds shortcut
 * intents.
 */
package app;

import android.content.Intent;
import android.graphics.Bitmap;

public interface ShortcutCallback {
    void onShortcutReceived(final Intent shortcut, final String name, final Bitmap icon);

    void onCancel();

    Intent buildShortcutIntent();

}
