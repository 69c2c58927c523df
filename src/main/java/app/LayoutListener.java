package app;

import android.view.View;

/**
 * The out array receives the listener's results.
 */
public interface LayoutListener extends BaseLayoutListener {
    void dispatchLayout(View view, int parent, int l, int t, int r, int b, int[] out);
}
