package app;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour and resource helpers.
 */
public class ColorUtils {

    public static int resolveColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
