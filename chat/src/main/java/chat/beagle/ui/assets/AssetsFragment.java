package chat.beagle.ui.assets;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chat.beagle.WebRTCApplication;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Assets Fragment - React Native WalletForBeagleV2 integration
 */
public class AssetsFragment extends Fragment implements DefaultHardwareBackBtnHandler {
    private static final String TAG = "AssetsFragment";
    private ReactRootView mReactRootView;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        // Set current activity for React Native Alert support
        WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "✅ Set current activity for React Native Alert support: " + requireActivity().getClass().getSimpleName());
        
        // The root view is kept in a field so onDestroy can unmount it; it is created anew on
        // every onCreateView, and the one before is unmounted then.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        mReactRootView = new ReactRootView(getContext());
        
        // Get React Native instance manager from application
        ReactApplication reactApplication = (ReactApplication) requireActivity().getApplication();
        // The instance manager is shared application-wide, so this fragment mounts into it rather
        // than owning or destroying it.
        ReactInstanceManager reactInstanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();
        
        // Mount the React Native AssetsScreen
        mReactRootView.startReactApplication(reactInstanceManager, "AssetsScreen", null);
        
        Log.d(TAG, "Loading React Native AssetsScreen");
        return mReactRootView;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "React Native AssetsScreen loaded - BeagleChat + WalletForBeagleV2 AssetsScreen integration working");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Ensure current activity is set for Alert functionality
        WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "✅ AssetsFragment onResume - current activity set for Alert support");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "⚠️ AssetsFragment onPause");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check plus reset makes a second onDestroy call a no-op instead of unmounting
        // twice.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
    }
    
    /**
     * Called by React Native when JavaScript does not consume a back press; it falls through to
     * the host activity.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        // Handle back press for React Native
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
    
    public static AssetsFragment newInstance() {
        return new AssetsFragment();
    }
}
