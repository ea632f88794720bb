/*
 * Hosts a React Native component inside a fragment. The newInstance factories store the component
 * name and optional props in the arguments bundle, and onCreate reads them back, falling back to
 * "MeetingScreen". onCreateView makes an empty ReactRootView, and onViewCreated starts the app on
 * it through the application's shared ReactInstanceManager. If that manager already has a React
 * context, the app starts at once; otherwise a one-shot listener starts it when the context is
 * initialized. onDestroyView unmounts the app and drops the root view, and the deferred start
 * checks for that before using it.
 */
package chat.beagle.ui.reactnative;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Fragment to host React Native components
 */
public class ReactNativeFragment extends Fragment implements DefaultHardwareBackBtnHandler {
    private static final String TAG = "ReactNativeFragment";
    /**
     * Argument keys are private, so the arguments are meant to be written only by newInstance and
     * read only by onCreate.
     */
    private static final String ARG_COMPONENT_NAME = "component_name";
    private static final String ARG_INITIAL_PROPS = "initial_props";

    /**
     * Created in onCreateView and set to null in onDestroyView, so it is non-null only while the
     * fragment's view exists.
     */
    private ReactRootView reactRootView;
    private String componentName;
    /**
     * Optional props for the component; null when newInstance got none, and passed to
     * startReactApplication as is.
     */
    private Bundle initialProps;

    public static ReactNativeFragment newInstance(String componentName) {
        // Same as the two-argument factory with no props, so the arguments bundle carries only the
        // name.
        return newInstance(componentName, null);
    }

    public static ReactNativeFragment newInstance(String componentName, Bundle initialProps) {
        ReactNativeFragment fragment = new ReactNativeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMPONENT_NAME, componentName);
        // Null props are left out of the bundle, so getBundle in onCreate returns null for them.
        if (initialProps != null) {
            args.putBundle(ARG_INITIAL_PROPS, initialProps);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A null name stored by newInstance also resolves to "MeetingScreen", because
            // getString with a default covers both a missing key and a null value.
            componentName = getArguments().getString(ARG_COMPONENT_NAME, "MeetingScreen");
            initialProps = getArguments().getBundle(ARG_INITIAL_PROPS);
        } else {
            // Arguments are absent only when the fragment was built without newInstance; the same
            // default name applies and props stay null.
            componentName = "MeetingScreen";
        }
        Log.d(TAG, "ReactNativeFragment created for component: " + componentName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The root view starts empty; the component is attached in onViewCreated, after this view
        // has been handed to the fragment.
        reactRootView = new ReactRootView(getContext());
        return reactRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startReactNativeApp();
    }

    private void startReactNativeApp() {
        try {
            // The cast requires the Application to implement ReactApplication; a
            // ClassCastException here is caught by the outer handler and only logged.
            ReactApplication reactApplication = (ReactApplication) requireActivity().getApplication();

            // Check if React context is ready before starting
            if (reactApplication.getReactNativeHost().getReactInstanceManager()
                    .getCurrentReactContext() != null) {
                Log.d(TAG, "React context available, starting app: " + componentName);
                // Context already exists, so the component starts immediately on the shared
                // instance manager.
                reactRootView.startReactApplication(
                        reactApplication.getReactNativeHost().getReactInstanceManager(),
                        componentName,
                        initialProps);
            } else {
                Log.d(TAG, "React context not ready, waiting...");
                // If context isn't ready, start once it has been initialized
                reactApplication.getReactNativeHost().getReactInstanceManager()
                        .addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                            @Override
                            public void onReactContextInitialized(ReactContext context) {
                                // Check if fragment is still attached before proceeding
                                if (getActivity() != null && isAdded() && !isDetached()) {
                                    // The start is posted to the UI thread, and the view can be
                                    // destroyed before the posted task runs; the reactRootView
                                    // null check below covers that case.
                                    getActivity().runOnUiThread(() -> {
                                        try {
                                            Log.d(TAG, "React context initialized, starting app: " + componentName);
                                            if (reactRootView != null) {
                                                reactRootView.startReactApplication(
                                                        reactApplication.getReactNativeHost().getReactInstanceManager(),
                                                        componentName,
                                                        initialProps);
                                            } else {
                                                Log.w(TAG, "ReactRootView is null, cannot start app");
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error starting React application after context ready", e);
                                        }
                                    });
                                } else {
                                    Log.w(TAG, "Fragment not attached when React context ready, skipping");
                                }
                                // Clean up the listener
                                reactApplication.getReactNativeHost().getReactInstanceManager()
                                        .removeReactInstanceEventListener(this);
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting React Native app", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (reactRootView != null) {
            // The component is unmounted from the shared instance manager before the reference is
            // dropped. Nulling the field makes a still-pending deferred start log a warning
            // instead of starting on a destroyed view.
            reactRootView.unmountReactApplication();
            reactRootView = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JavaScript does not handle a back press; the press is
        // passed to the host activity, and nothing happens once the fragment is detached.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
