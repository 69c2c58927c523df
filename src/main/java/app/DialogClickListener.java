package app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

/**
 * Calls {@link ButtonPrefFragment#showDeviceAdminDialog()} when the dialog button is clicked.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final ButtonPrefFragment holder;

    public DialogClickListener(ButtonPrefFragment holder) {
        this.holder = holder;
    }

    /**
     * Any ActivityNotFoundException is swallowed, so a missing handler leaves the dialog closed
     * without a crash.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ButtonPrefFragment fHolder = this.holder;

        try {
            fHolder.showDeviceAdminDialog();
        } catch (ActivityNotFoundException ignored) {
            // No activity can handle the request
        }
    }
}
