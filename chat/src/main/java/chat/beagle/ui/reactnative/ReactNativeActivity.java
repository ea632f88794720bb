package chat.beagle.ui.reactnative;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

/**
 * Activity to host React Native components
 */
public class ReactNativeActivity extends ReactActivity {
    /**
     * Intent extras read by getMainComponentName; launchers put the component name under
     * EXTRA_COMPONENT_NAME.
     */
    private static final String TAG = "ReactNativeActivity";
    public static final String EXTRA_COMPONENT_NAME = "component_name";
    public static final String EXTRA_PROPS = "component_props";

    @Override
    protected String getMainComponentName() {
        Intent intent = getIntent();
        // The base constructor builds the delegate before an Intent is attached.
        String componentName = intent != null ? intent.getStringExtra(EXTRA_COMPONENT_NAME) : null;
        Log.d(TAG, "Loading React Native component: " + componentName);
        // Falls back to "MeetingScreen" when no component name was passed, so the delegate always
        // gets a non-null name.
        return componentName != null ? componentName : "MeetingScreen";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // Built in the base constructor, before the Intent is attached, so the delegate asks for the
        // component name again when it loads.
        return new DefaultReactActivityDelegate(
                this,
                getMainComponentName(),
                DefaultNewArchitectureEntryPoint.getFabricEnabled(),
                DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled()) {
            @Override
            public String getMainComponentName() {
                return ReactNativeActivity.this.getMainComponentName();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ReactNativeActivity created for component: " + getMainComponentName());
    }
}
