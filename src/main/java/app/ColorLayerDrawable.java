package app;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A layer drawable whose layers are tinted with one colour (a colour picker swatch).
 */
public class ColorLayerDrawable extends LayerDrawable {

    public ColorLayerDrawable(Drawable[] layers, int color) {
        super(layers);
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
