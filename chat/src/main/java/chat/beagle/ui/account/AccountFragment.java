package chat.beagle.ui.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;

/**
 * Hosts the React Native "WalletForBeagleV2" app and passes it the Carrier address and user id as
 * initial props.
 */
public class AccountFragment extends Fragment implements DefaultHardwareBackBtnHandler {

  private static final String TAG = "AccountFragment";

  private ReactRootView mReactRootView;
  private String carrierAddress;
  private String carrierUserId;

  public static AccountFragment newInstance() {
    return new AccountFragment();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    // Get carrier data from BeagleChat's CarrierClient
    try {
      CarrierClient carrierClient = CarrierClient.getInstance(requireContext());
      Carrier carrier = carrierClient.getCarrier();
      // When Carrier fails, placeholder text is passed in place of real values. The props are
      // never null, but they can be error strings.
      carrierAddress = carrier.getAddress();
      carrierUserId = carrier.getUserId();
      Log.d(TAG, "Carrier address: " + carrierAddress);
      Log.d(TAG, "Carrier user ID: " + carrierUserId);
    } catch (CarrierException e) {
      Log.e(TAG, "Failed to get carrier data", e);
      carrierAddress = "Error loading address";
      carrierUserId = "Error loading user ID";
    }

    // Set current activity for React Native Alert support
    WebRTCApplication.setCurrentActivity(requireActivity());
    Log.d(TAG, "✅ Set current activity for React Native Alert support: " + requireActivity().getClass().getSimpleName());

    // Create a new React Native view
    // A view made again for the same fragment replaces the one before, which is unmounted.
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
    }
    mReactRootView = new ReactRootView(getContext());

    // Start the React Native application
    ReactInstanceManager reactInstanceManager = ((ReactApplication) requireActivity().getApplication())
        .getReactNativeHost()
        .getReactInstanceManager();

    // Create bundle with carrier data to pass to React Native
    Bundle reactNativeProps = new Bundle();
    reactNativeProps.putString("carrierAddress", carrierAddress);
    reactNativeProps.putString("carrierUserId", carrierUserId);

    // The module name must match the name the JavaScript bundle registers. The props become the
    // root component's initial props.
    mReactRootView.startReactApplication(
        reactInstanceManager,
        "WalletForBeagleV2",
        reactNativeProps
    );
    
    Log.d(TAG, "Loading React Native WalletForBeagleV2 with carrier data from BeagleChatWallet via Metro server");
    
    return mReactRootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Now the interface will be handled by React Native
    Log.d(TAG, "React Native WalletForBeagleV2 loaded - BeagleChat + BeagleChatWallet integration working");
  }

  @Override
  public void onResume() {
    super.onResume();
    // Update current activity context when fragment becomes active
    WebRTCApplication.setCurrentActivity(requireActivity());
    Log.d(TAG, "✅ AccountFragment onResume - current activity set for Alert support");
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "⚠️ AccountFragment onPause");
  }

  /**
   * The React app is unmounted here or when a new view replaces it, not in onDestroyView, so it
   * stays mounted while the fragment is alive.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    if (getActivity() != null) {
      getActivity().onBackPressed();
    }
  }

}
