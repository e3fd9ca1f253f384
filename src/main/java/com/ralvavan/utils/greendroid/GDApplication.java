package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Base of the application class.
 */
public class GDApplication extends Application {
}
