/*
 * Click listener that forwards the click to a wrapped listener and then dismisses the snackbar.
 */
package app;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Relays the click to the given {@link View.OnClickListener}, then notifies the Snackbar.
 */
public final class SnackbarActionListener implements View.OnClickListener {

    public final View.OnClickListener action;
    public final Snackbar snackbar;

    public SnackbarActionListener(Snackbar snackbar, View.OnClickListener action) {
        this.snackbar = snackbar;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Snackbar snackbar = this.snackbar;
        action.onClick(v);
        // Dismissal runs after the action and is skipped if the action throws.
        snackbar.dismiss();
    }
}
