package com.ralvavan.utils;

import android.content.Context;

/**
 * Conversions between density-independent pixels and screen pixels.
 */
public class Pixels {

    /**
     * @return the dips in pixels of the screen, rounded
     */
    public static int convertDipsToPixels(Context context, int dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
