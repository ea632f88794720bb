/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.defaults;

/** The new architecture is off in this host. */
public final class DefaultNewArchitectureEntryPoint {

    public static boolean getFabricEnabled() {
        return false;
    }

    public static boolean getConcurrentReactEnabled() {
        return false;
    }
}
