/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

public final class Arguments {

    /**
     * React Native's createMap and createArray give native-backed objects; these stay in Java.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
