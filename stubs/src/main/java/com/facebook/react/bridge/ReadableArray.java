/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    ReadableMap getMap(int index);
}
