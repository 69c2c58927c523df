/*
 * Reacts to every focus change, gained or lost, by having the FocusStateHandler compute its state
 * and then apply that result; the view and the focus flag are not consulted.
 */
package app;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final FocusStateHandler handler;

    public FocusChangeListener(FocusStateHandler focusStateHandler) {
        this.handler = focusStateHandler;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        FocusStateHandler focusStateHandler = this.handler;
        focusStateHandler.applyState(focusStateHandler.computeState());
    }
}
