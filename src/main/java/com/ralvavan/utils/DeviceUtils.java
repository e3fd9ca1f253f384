package com.ralvavan.utils;

import android.content.Context;

public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    /**
     * @return TABLET when the smallest screen width is at least 600dp, PHONE otherwise.
     */
    public static DeviceType getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }
}
