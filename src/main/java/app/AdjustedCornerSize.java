/*
 * Wraps a corner size and adds a fixed offset to it, never returning less than zero. Nested
 * wrappers are flattened at construction, so any chain collapses into one summed offset over a
 * single non-adjusted size.
 */
package app;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;

import java.util.Arrays;

public final class AdjustedCornerSize implements CornerSize {
    public final float offset;

    public final CornerSize wrapped;

    public AdjustedCornerSize(float offset, CornerSize cornerSize) {
        // Example: offset 2 over an AdjustedCornerSize with offset 3 over base B ends as offset 5
        // wrapping B.
        while (cornerSize instanceof AdjustedCornerSize) {
            offset += ((AdjustedCornerSize) cornerSize).offset;
            cornerSize = ((AdjustedCornerSize) cornerSize).wrapped;
        }
        this.wrapped = cornerSize;
        this.offset = offset;
    }

    @Override
    public final float getCornerSize(RectF rectF) {
        // If B gives 4 and the offset is -6, the sum is -2 and the result is clamped to 0.
        return Math.max(0.0f, this.wrapped.getCornerSize(rectF) + this.offset);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdjustedCornerSize)) {
            return false;
        }
        AdjustedCornerSize adjustedCornerSize = (AdjustedCornerSize) obj;
        CornerSize cornerSize = adjustedCornerSize.wrapped;
        // Equal only when both wrap equal sizes with the same offset. Because construction
        // flattens chains, two chains with the same total offset over the same base compare equal.
        if (!this.wrapped.equals(cornerSize) || this.offset != adjustedCornerSize.offset) {
            return false;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        Float offsetValue = this.offset;
        return Arrays.hashCode(new Object[]{this.wrapped, offsetValue});
    }
}
