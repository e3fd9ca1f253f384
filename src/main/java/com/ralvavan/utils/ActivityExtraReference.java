/*
 * A process-wide map from activity class to an array of objects. The starting code calls setExtras
 * before it starts the activity, and the activity reads them back with getExtras or getExtra.
 * There is one entry per class, and each setExtras for that class replaces it.
 */
package com.ralvavan.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed to an activity that an Intent can't carry (live models), kept in memory under
 * the activity's class until the next start of that activity replaces them.
 */
public class ActivityExtraReference {

    private static ActivityExtraReference sInstance;

    private final Map<Class<?>, Object[]> _extras = new HashMap<Class<?>, Object[]>();

    public static synchronized ActivityExtraReference getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityExtraReference();
        }
        return sInstance;
    }

    public synchronized void setExtras(Class<?> activityClass, Object... extras) {
        // Stores the varargs array itself; calling with no extras stores an empty array, which
        // getExtra reports as null.
        _extras.put(activityClass, extras);
    }

    /**
     * @return the objects kept for that activity, null when none
     */
    public synchronized Object[] getExtras(Class<?> activityClass) {
        return _extras.get(activityClass);
    }

    /**
     * @return the first object kept for that activity, null when none
     */
    public Object getExtra(Class<?> activityClass) {
        Object[] extras = getExtras(activityClass);
        // Returns null both when nothing was set and when the stored array is empty.
        return extras != null && extras.length > 0 ? extras[0] : null;
    }
}
