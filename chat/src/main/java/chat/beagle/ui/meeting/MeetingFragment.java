package chat.beagle.ui.meeting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;

/**
 * Hosts the React Native "MeetingScreen" component and passes it this device's Carrier address and
 * user ID as initial props.
 */
public class MeetingFragment extends Fragment implements DefaultHardwareBackBtnHandler {
    private static final String TAG = "MeetingFragment";
    private ReactRootView mReactRootView;
    
    // Store Carrier address and userId for passing to React Native
    private String carrierAddress;
    private String carrierUserId;

    public static MeetingFragment newInstance() {
        return new MeetingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Get Carrier data before loading React Native
        try {
            // Carrier data is read before the React view starts because initial props are fixed
            // once startReactApplication runs.
            Carrier carrier = CarrierClient.getInstance(requireContext()).getCarrier();
            carrierAddress = carrier.getAddress();
            carrierUserId = carrier.getUserId();
            Log.d(TAG, "Carrier address: " + carrierAddress);
            Log.d(TAG, "Carrier user ID: " + carrierUserId);
        } catch (CarrierException e) {
            Log.e(TAG, "Failed to get carrier data", e);
            // These placeholder texts keep both props non-null, so the screen still loads and
            // shows the failure instead of crashing.
            carrierAddress = "Error loading address";
            carrierUserId = "Error loading user ID";
        }
        
        // Set current activity for React Native Alert support
        WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "\u2705 Set current activity for React Native Alert support: " + requireActivity().getClass().getSimpleName());
        
        // Create ReactRootView to display React Native content
        // A view made again for the same fragment replaces the one before, which is unmounted.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        mReactRootView = new ReactRootView(getContext());
        
        // Get React Native instance manager
        ReactNativeHost reactNativeHost = ((ReactApplication) requireActivity().getApplication()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        
        // Create Bundle with parameters
        Bundle initialProps = new Bundle();
        // These key names must match the prop names the MeetingScreen component reads.
        initialProps.putString("carrierAddress", carrierAddress);
        initialProps.putString("carrierUserId", carrierUserId);
        
        // Start React Native application with MeetingScreen component
        mReactRootView.startReactApplication(
            reactInstanceManager,
            "MeetingScreen",  // Component name as registered in React Native
            initialProps  // Pass Carrier data
        );
        
        Log.d(TAG, "Loading React Native MeetingScreen with carrier data");
        
        return mReactRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "React Native MeetingScreen loaded - BeagleChat + WalletForBeagleV2 MeetingScreen integration working");
    }

    @Override
    public void onResume() {
        // The activity is set again on resume because another screen may have replaced it as the
        // current activity while this fragment was hidden.
        super.onResume();
        // Ensure current activity is set when returning to this fragment
        WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "\u2705 MeetingFragment onResume - current activity set for Alert support");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "\u26a0\ufe0f MeetingFragment onPause");
    }

    @Override
    public void onDestroy() {
        // The root view is unmounted and released so that a destroyed fragment does not keep the
        // React application mounted.
        super.onDestroy();
        // Clean up React Native resources
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Handle back button press for React Native
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
