/*
 * A single process-wide instance stores strings in a private SharedPreferences file, keyed by
 * element id and key joined with a slash. Values come back as strings, and callers convert them.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the state of persistent layout elements (a value per element id and key) across readings.
 */
public class LEPersistance {

    private static LEPersistance sInstance;

    private SharedPreferences _preferences;

    private LEPersistance(Context context) {
        // Uses the application context, so the singleton does not keep alive the activity that
        // first asked for it.
        _preferences = context.getApplicationContext().getSharedPreferences("LEPersistance", Context.MODE_PRIVATE);
    }

    public static synchronized LEPersistance getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LEPersistance(context);
        }
        return sInstance;
    }

    public String getLEEntry(String layoutElementId, String key, String defaultValue) {
        // Keys are joined with a slash, so id a with key b/c and id a/b with key c share the same
        // key a/b/c.
        return _preferences.getString(layoutElementId + "/" + key, defaultValue);
    }

    /**
     * Keeps the value as text.
     */
    public void addLEEntry(String layoutElementId, String key, Object value) {
        // A null value is stored as the text null. apply writes in the background, but a later
        // getLEEntry already sees the new value.
        _preferences.edit().putString(layoutElementId + "/" + key, String.valueOf(value)).apply();
    }
}
