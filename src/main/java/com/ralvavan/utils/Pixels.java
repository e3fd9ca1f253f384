/*
 * Multiplies or divides by DisplayMetrics.density and rounds to the nearest int. At density 1.5,
 * 10 dips give 15 pixels, 15 pixels give 10 dips, and 11 pixels give 7 (7.33 rounded).
 */
package com.ralvavan.utils;

import android.content.Context;

/**
 * Conversions between density-independent pixels and the screen's pixels.
 */
public class Pixels {

    public static int convertDipsToPixels(Context context, int dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static int convertPixelsToDips(Context context, int pixels) {
        return convertPixelsToDips(pixels, context.getResources().getDisplayMetrics().density);
    }

    public static int convertPixelsToDips(int pixels, float density) {
        return Math.round(pixels / density);
    }
}
