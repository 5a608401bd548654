/*
 * Resolves a colour resource to its int value through ContextCompat, for callers on any API level.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour lookup that works on every supported API level. */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
