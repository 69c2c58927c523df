package app;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * Any click simply lets the dialog close.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing to do
    }
}
