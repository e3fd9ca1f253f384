/*
 * Reads the screen size, orientation, form factor and heap limit from the context's resources and
 * from the runtime. Nothing is cached, so each call reflects the current configuration.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    /**
     * @return the display's width (x) and height (y) in pixels
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return TABLET when the smallest screen width is at least 600dp, PHONE otherwise.
     */
    public static DeviceType getDeviceType(Context context) {
        // The smallest width stays the same in both orientations, so a device keeps the same type
        // when it is rotated.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    public static boolean isPhone(Context context) {
        return getDeviceType(context) == DeviceType.PHONE;
    }

    /**
     * @return true when the app's heap is small (under 64 MB), as on low-end devices
     */
    public static boolean hasLowMemory() {
        // maxMemory is the heap limit, not the free memory. The threshold is 64L × 1024 × 1024 =
        // 67,108,864 bytes, and the L keeps the product a long.
        return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
    }

    /**
     * @return true when the screen is taller than wide
     */
    public static boolean isInPortrait(Context context) {
        Point size = getDisplaySize(context);
        // A square screen counts as portrait because of the >= comparison.
        return size.y >= size.x;
    }
}
