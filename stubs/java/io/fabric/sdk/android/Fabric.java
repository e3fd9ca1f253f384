package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK, which is not served: only the member the reader calls. No kit is
 * ever initialised here, so asking for one fails as the SDK does before Fabric.with(...).
 */
public class Fabric {

    /**
     * @throws IllegalStateException always: Fabric was not initialised
     */
    public static <T> T getKit(Class<T> kitClass) {
        // Unlike this stub, which throws on every call, the real SDK after Fabric.with(...)
        // returns the kit of that class given to it.
        throw new IllegalStateException("Must Initialize Fabric before using singleton()");
    }
}
