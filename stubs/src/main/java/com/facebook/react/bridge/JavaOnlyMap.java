/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map held in Java; a test builds one with of(key, value, ...). */
public class JavaOnlyMap implements WritableMap {

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.mMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mMap);
    }

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }
}
