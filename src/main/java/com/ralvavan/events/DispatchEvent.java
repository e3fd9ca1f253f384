/*
 * Pairs a listener type with the call to make on each listener of that type;
 * DispatchListenersManager.perform looks listeners up by getType and casts them to it before
 * calling dispatch.
 */
package com.ralvavan.events;

/**
 * A request sent through DispatchListenersManager to every listener registered for its type.
 */
public abstract class DispatchEvent<T> {

    private final Class<T> _type;

    public DispatchEvent(Class<T> type) {
        _type = type;
    }

    public Class<T> getType() {
        return _type;
    }

    /**
     * Called once for each listener of the type.
     */
    public abstract void dispatch(T listener);
}
