/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);

    boolean getBoolean(String name);

    HashMap<String, Object> toHashMap();
}
