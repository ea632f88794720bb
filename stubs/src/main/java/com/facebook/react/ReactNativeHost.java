/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    /**
     * Builds from the packages alone; React Native's builder also uses getJSMainModuleName and
     * getUseDeveloperSupport.
     */
    protected ReactInstanceManager createReactInstanceManager() {
        return new ReactInstanceManager(mApplication, getPackages());
    }

    protected abstract String getJSMainModuleName();

    protected abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();
}
