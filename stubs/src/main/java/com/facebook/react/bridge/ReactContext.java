/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Keeps the native modules the packages made; events emitted to JS go to the listeners that an
 * example or test adds in JS's place.
 */
public class ReactContext extends ContextWrapper {

    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private final List<BiConsumer<String, Object>> mDeviceEventListeners =
            new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Live from creation: no JS instance to wait for. */
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    /** Only RCTDeviceEventEmitter is asked for. */
    public <T> T getJSModule(Class<T> jsInterface) {
        RCTDeviceEventEmitter emitter = (eventName, data) -> {
            for (BiConsumer<String, Object> listener : mDeviceEventListeners) {
                listener.accept(eventName, data);
            }
        };
        // Any other interface throws ClassCastException here, where React Native returns that
        // module.
        return jsInterface.cast(emitter);
    }

    public void addDeviceEventListener(BiConsumer<String, Object> listener) {
        mDeviceEventListeners.add(listener);
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
