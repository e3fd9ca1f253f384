/*
 * Scales a colour's HSV value and keeps its hue, saturation and alpha.
 */
package com.ralvavan.utils;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public class ColorUtils {

    /**
     * @return the colour with its brightness multiplied by the factor (at most full), same alpha
     */
    public static int scaleLuminosity(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The result is clamped at 1, so 0.8 × 1.5 gives 1 and not 1.2. A factor below 1 darkens
        // the colour.
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
