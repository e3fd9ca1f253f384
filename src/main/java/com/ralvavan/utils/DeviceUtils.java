package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

    /**
     * @return the display's width (x) and height (y) in pixels
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
