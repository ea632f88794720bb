/*
 * Stand-in for SoLoader (com.facebook.soloader), React Native's native library loader, which
 * can't run here: nothing native loads.
 */
package com.facebook.soloader;

import android.content.Context;

/** There are no native libraries to load, so init has nothing to do. */
public class SoLoader {

    public static void init(Context context, SoMapping mapping) {
    }

    public static void init(Context context, boolean nativeExopackage) {
    }
}
