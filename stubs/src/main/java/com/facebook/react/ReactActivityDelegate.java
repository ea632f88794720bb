/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react;

public class ReactActivityDelegate {

    private final ReactActivity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mMainComponentName;
    }

    void loadApp() {
        ReactRootView rootView = new ReactRootView(mActivity);
        // Initial props are always null here; React Native passes the delegate's launch options.
        rootView.startReactApplication(((ReactApplication) mActivity.getApplication())
                .getReactNativeHost().getReactInstanceManager(), getMainComponentName(), null);
        mActivity.setContentView(rootView);
    }
}
