package com.ralvavan.utils;

import android.content.Context;

public class Pixels {

    /**
     * @return the pixels of the dips on the context's screen, e.g. 8 for 4 dips at density 2.
     */
    public static int convertDipsToPixels(Context context, int dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
