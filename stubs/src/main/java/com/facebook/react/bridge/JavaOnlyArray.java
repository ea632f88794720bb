/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {

    /**
     * This holds only maps, where React Native's JavaOnlyArray holds any value.
     */
    private final List<ReadableMap> mList = new ArrayList<>();

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return mList.get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mList.add(map);
    }
}
