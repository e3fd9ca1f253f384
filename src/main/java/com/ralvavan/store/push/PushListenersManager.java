/*
 * Stores the fully qualified names of IPushNotificationListenerCreator classes as a string set in
 * private SharedPreferences. Each add or remove loads the set, changes it and writes the whole set
 * back, so the names outlast the process; adding the same class twice keeps a single entry.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps, across launches, the classes that create the push notification listeners.
 */
public class PushListenersManager {

    private static final String PUSH_LISTENERS_PREFERENCES = "PushListenersPreferences";
    private static final String CREATORS_KEY = "PushNotificationListenerCreatorsKey";

    public static void addPushNotificationListenerCreator(Context context,
                                                          Class<? extends IPushNotificationListenerCreator> creator) {
        Set<String> creators = loadCreators(context);
        creators.add(creator.getName());
        saveCreators(context, creators);
    }

    /**
     * @return true when the class was kept and is removed.
     */
    public static boolean removePushNotificationListenerCreator(Context context,
                                                                Class<? extends IPushNotificationListenerCreator> creator) {
        Set<String> creators = loadCreators(context);
        boolean removed = creators.remove(creator.getName());
        // The set is written back even when nothing was removed.
        saveCreators(context, creators);
        return removed;
    }

    private static Set<String> loadCreators(Context context) {
        // Copied into a new HashSet because the set SharedPreferences returns must not be changed
        // in place; a missing key gives an empty set.
        return new HashSet<String>(preferences(context).getStringSet(CREATORS_KEY, new HashSet<String>()));
    }

    private static void saveCreators(Context context, Set<String> creators) {
        // commit writes synchronously, so a load right after this sees the change.
        preferences(context).edit().putStringSet(CREATORS_KEY, creators).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PUSH_LISTENERS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
