/*
 * Records listener callbacks through dynamic proxies and lets a test wait for them while the
 * Robolectric main looper runs. listener builds a proxy whose interface methods store their
 * arguments in a shared map, keyed by method name. await(method) runs the looper until that name
 * is in the map, then removes and returns it, so each await uses up exactly one recorded call.
 * Only the latest call for each name is kept: two calls before one await leave just the second
 * call's arguments.
 */
package com.ralvavan.dp.kioskkit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Listeners that keep the arguments of their calls by method name, and the wait for a call while
 * the main looper runs.
 */
public class ListenerCalls {

    /**
     * A concurrent map, so callbacks can put entries from any thread while the waiting thread
     * reads them.
     */
    private final Map<String, Object[]> _calls = new ConcurrentHashMap<>();

    /** A listener that keeps the arguments of its calls. */
    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // The Object methods are answered by identity and are not recorded, so collections
                // holding the proxy can find it and remove it.
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    // Methods with no parameters get null args; storing an empty array instead
                    // means await still returns a non-null array.
                    _calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
            }
        }));
    }

    /** Runs the main looper until the listener method has been called; returns its arguments. */
    public Object[] await(String method) throws InterruptedException {
        // If the call never comes, the assertion message is "no " followed by the method name.
        await("no " + method, () -> _calls.containsKey(method));
        return _calls.remove(method);
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    public static void await(String failure, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of about 10 ms of sleep each, roughly ten seconds plus the time
        // spent idling. idle runs the tasks queued on the main looper, so callbacks posted there
        // get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a condition that becomes true during the last
        // round still passes.
        assertTrue(failure, condition.getAsBoolean());
    }
}
