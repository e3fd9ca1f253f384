package com.ralvavan.dp.reader.model.stats;

import android.content.Context;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.HashMap;

public abstract class StatOperationFactory implements Serializable {

    /**
     * Registry shared by every subclass and keyed by stat type. It stays null until the first
     * register call, so create and getFactory throw NullPointerException if called before any
     * registration.
     */
    protected static SparseArray<StatOperationFactory> _factories;
    /**
     * Factory method returning an StatOperation
     *
     * @param context
     * @param type
     * @param event
     * @param statSettings
     * @return
     */
    public static final StatOperation create(Context context, int type, StatEvent event, StatSettings statSettings) {
        StatOperation res = null;
        // An unregistered type yields null rather than an exception.
        if (_factories.indexOfKey(type) >= 0) {
            StatOperationFactory factory = _factories.get(type);
            res = factory.createOperation(context, type, event, statSettings);
        }

        return res;
    }

    /**
     * Create an operation from the data stored in a hashmap
     *
     * @param context
     * @param restoredInfo
     * @return
     */
    public static final StatOperation create(Context context, HashMap<String, Object> restoredInfo) {
        StatOperation res = null;
        // The map must hold an Integer under "statsType". A missing key fails on unboxing, and any
        // other value type throws ClassCastException.
        int type = ((Integer) restoredInfo.get("statsType")).intValue();
        if (_factories.indexOfKey(type) >= 0) {
            StatOperationFactory factory = _factories.get(type);
            res = factory.createOperation(context, type, restoredInfo);
        }

        return res;
    }

    /**
     * Register a factory
     *
     * @param type
     * @param factory
     */
    public static final void register(int type, StatOperationFactory factory) {
        if (_factories == null) {
            _factories = new SparseArray<StatOperationFactory>();
        }
        // Registering a type again replaces the earlier factory.
        _factories.put(type, factory);
    }

    /**
     * Retrieve a factory from its type
     *
     * @param type The factory type
     * @return The factory, null if the factory hasn't been found
     */
    public StatOperationFactory getFactory(int type) {
        StatOperationFactory factory = null;
        if (_factories.indexOfKey(type) >= 0) {
            factory = _factories.get(type);
        }
        return factory;
    }

    /**
     * Factory specific method
     *
     * @param context
     * @param type
     * @param event
     * @param statSettings
     * @return
     */
    protected abstract StatOperation createOperation(Context context, int type, StatEvent event, StatSettings statSettings);

    /**
     * Factory specific method
     *
     * @param context
     * @param type
     * @param map
     * @return
     */
    protected abstract StatOperation createOperation(Context context, int type, HashMap<String, Object> map);

}
