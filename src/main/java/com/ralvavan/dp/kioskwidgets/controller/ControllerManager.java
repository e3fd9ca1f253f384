/*
 * Lazy singleton: the synchronized getInstance creates the instance on the first call and returns
 * that same one afterwards.
 */
package com.ralvavan.dp.kioskwidgets.controller;

/**
 * The one manager of the kiosk controllers.
 */
public class ControllerManager {

    private static ControllerManager sInstance;

    public static synchronized ControllerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ControllerManager();
        }
        return sInstance;
    }
}
