/*
 * Nested-scrolling parent contract that adds one layout dispatch method taking a view, an int,
 * four edge values and an output array.
 */
package app;

import android.view.View;

import androidx.core.view.NestedScrollingParent2;

public interface LayoutListener extends NestedScrollingParent2 {
    void dispatchLayout(View view, int parent, int l, int t, int r, int b, int[] out);
}
