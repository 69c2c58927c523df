/*
 * Keeps the path, paints and derived colors used to draw shadows, plus shared color and
 * stop-position arrays for three- and four-stop gradients. Setting a base color derives three
 * alpha levels from it and gives the strongest level to the shadow paint.
 */
package app;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

/**
 * Holds the paints and colors used to draw shadows.
 */
public final class ShadowPainter {

    public static final int[] TRIPLE_COLORS = new int[3];
    public static final float[] TRIPLE_POSITIONS = {0f, .5f, 1f};
    public static final int[] QUAD_COLORS = new int[4];
    /**
     * The first two stops share position 0, so the color jumps there before the fade begins.
     */
    public static final float[] QUAD_POSITIONS = {0f, 0f, .5f, 1f};

    public final Path path = new Path();

    public final Paint clearPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final Paint blurPaint;
    public final Paint outerPaint;
    public int colorStrong;
    public int colorMedium;
    public int colorWeak;

    public ShadowPainter() {
        clearPaint.setColor(0);
        // Runs before blurPaint exists, which is fine because setBaseColor touches only
        // shadowPaint.
        setBaseColor(Color.BLACK);
        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);
        // Copied after the style is set, so outerPaint starts with dithering and fill style too.
        outerPaint = new Paint(blurPaint);
    }

    /**
     * Update our shadow colors based on a base color.
     */
    public final void setBaseColor(int baseColor) {
        colorStrong = ColorUtils.setAlphaComponent(baseColor, 68);
        colorMedium = ColorUtils.setAlphaComponent(baseColor, 20);
        colorWeak = ColorUtils.setAlphaComponent(baseColor, 0);
        shadowPaint.setColor(colorStrong);
    }
}
