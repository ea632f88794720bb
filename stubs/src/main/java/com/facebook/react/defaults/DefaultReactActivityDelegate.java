/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/** The architecture flags change nothing here. */
public class DefaultReactActivityDelegate extends ReactActivityDelegate {

    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName,
            boolean fabricEnabled, boolean concurrentReactEnabled) {
        super(activity, mainComponentName);
    }
}
