/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Shows the mounted component's name and initial props as text. */
public class ReactRootView extends FrameLayout {

    private String mModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            Bundle initialProperties) {
        mModuleName = moduleName;
        mAppProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
        StringBuilder text = new StringBuilder(moduleName);
        if (initialProperties != null) {
            for (String key : initialProperties.keySet()) {
                text.append('\n').append(key).append(": ").append(initialProperties.get(key));
            }
        }
        TextView view = new TextView(getContext());
        view.setText(text);
        // A second start just replaces the text, whereas React Native rejects starting a root view
        // that is already attached.
        removeAllViews();
        addView(view);
    }

    public void unmountReactApplication() {
        mModuleName = null;
        mAppProperties = null;
        removeAllViews();
    }

    public String getModuleName() {
        return mModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
