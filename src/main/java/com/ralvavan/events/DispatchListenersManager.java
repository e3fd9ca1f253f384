/*
 * Keeps, for each listener type, a list of weak references and sends each DispatchEvent to the
 * ones still alive. perform copies the live listeners while holding the lock, pruning collected
 * ones as it goes, and then dispatches after releasing the lock, so a listener added during a
 * dispatch only hears later events.
 */
package com.ralvavan.events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide requests: listeners register for a type, DispatchEvents of that type reach each of
 * them. Listeners are held weakly (nothing removes them), so a closed screen's views stop
 * receiving once they are collected.
 */
public class DispatchListenersManager {

    private static DispatchListenersManager sInstance;

    /**
     * Keyed by the Class given to addListener; a listener added twice is held twice and called
     * twice.
     */
    private final Map<Class<?>, List<WeakReference<Object>>> _listeners = new HashMap<Class<?>, List<WeakReference<Object>>>();

    public static synchronized DispatchListenersManager getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchListenersManager();
        }
        return sInstance;
    }

    public synchronized <T> void addListener(Class<T> type, T listener) {
        List<WeakReference<Object>> listeners = _listeners.get(type);
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<Object>>();
            _listeners.put(type, listeners);
        }
        listeners.add(new WeakReference<Object>(listener));
    }

    public <T> void perform(DispatchEvent<T> event) {
        List<T> targets = new ArrayList<T>();
        synchronized (this) {
            List<WeakReference<Object>> listeners = _listeners.get(event.getType());
            if (listeners == null) {
                // No listener was ever registered for this type, so nothing is dispatched.
                return;
            }
            // Walking backwards lets remove(i) drop dead references without skipping entries, and
            // inserting at index 0 keeps targets in registration order: references A, dead, B give
            // targets A, B.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Object listener = listeners.get(i).get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    targets.add(0, event.getType().cast(listener));
                }
            }
        }
        for (T listener : targets) {
            event.dispatch(listener);
        }
    }
}
