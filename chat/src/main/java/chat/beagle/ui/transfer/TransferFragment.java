package chat.beagle.ui.transfer;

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
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.modules.TransferModule;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;
import org.json.JSONObject;

/**
 * Transfer Fragment using React Native
 */
public class TransferFragment extends Fragment implements DefaultHardwareBackBtnHandler, TransferFragmentInterface {
    private static final String TAG = "TransferFragment";

    private ReactRootView mReactRootView;
    private ContactWallet contactWallet;

    // Carrier data
    private String carrierAddress;
    private String carrierUserId;

    /**
     * The wallet is passed under the "contactWallet" key, the first key onCreate reads.
     */
    public static TransferFragment newInstance(ContactWallet contactWallet) {
        TransferFragment fragment = new TransferFragment();
        Bundle args = new Bundle();
        args.putSerializable("contactWallet", contactWallet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wraps the contact in a new ContactWallet so arguments only ever carry the "contactWallet"
     * key from this factory.
     */
    public static TransferFragment newInstance(Contact contact) {
        // Convert Contact to ContactWallet
        ContactWallet contactWallet = new ContactWallet(contact);
        return newInstance(contactWallet);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Try to get ContactWallet first
            contactWallet = (ContactWallet) getArguments().getSerializable("contactWallet");

            // If ContactWallet is null, try to convert from Contact
            if (contactWallet == null) {
                // Fallback for arguments that carry a plain Contact under "contact" instead of a
                // ContactWallet.
                Contact contact = (Contact) getArguments().getSerializable("contact");
                if (contact != null) {
                    contactWallet = new ContactWallet(contact);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Get carrier address and user ID from CarrierClient
        try {
            // Carrier data is read on every view creation; on CarrierException the props carry
            // readable error strings instead of null.
            org.elastos.carrier.Carrier carrier = CarrierClient.getInstance(requireContext()).getCarrier();
            this.carrierAddress = carrier.getAddress();
            this.carrierUserId = carrier.getUserId();

            Log.d(TAG, "Carrier address: " + this.carrierAddress);
            Log.d(TAG, "Carrier user ID: " + this.carrierUserId);
        } catch (CarrierException e) {
            Log.e(TAG, "Failed to get carrier data", e);
            this.carrierAddress = "Error loading address";
            this.carrierUserId = "Error loading user ID";
        }

        // Set current activity for React Native Alert support
        WebRTCApplication.setCurrentActivity(requireActivity());
        // The activity is registered before the React view starts so alerts raised during startup
        // have an activity to attach to.
        Log.d(TAG, "✅ Set current activity for React Native Alert support: " + requireActivity().getClass().getSimpleName());

        // Create new ReactRootView each time
        // A view made again for the same fragment replaces the one before, which is unmounted.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        mReactRootView = new ReactRootView(getContext());

        // Initialize React Native
        ReactInstanceManager reactInstanceManager = ((ReactApplication) requireActivity().getApplication())
                .getReactNativeHost()
                .getReactInstanceManager();

        // Create initial props bundle - start with carrier data
        Bundle initProps = new Bundle();

        // Add carrier data
        initProps.putString("carrierAddress", this.carrierAddress);
        initProps.putString("carrierUserId", this.carrierUserId);

        // Add ContactWallet if provided
        if (contactWallet != null) {
            try {
                // Props carry both the full JSON and separate id, name and address fields; if JSON
                // building fails only the separate fields are sent.
                JSONObject contactWalletJson = contactWallet.toTransferJSON();
                String contactWalletJsonString = contactWalletJson.toString();
                initProps.putString("contactWalletJson", contactWalletJsonString);

                // Also add individual fields for easy access in React Native
                initProps.putString("contactId", contactWallet.getId());
                initProps.putString("contactName", contactWallet.getName());
                initProps.putString("contactAddress", contactWallet.getAddress());

                Log.d(TAG, "📋 Contact wallet info - ID: " + contactWallet.getId() + ", Name: " + contactWallet.getName());
                Log.d(TAG, "📋 Carrier address: " + contactWallet.getAddress());
                Log.d(TAG, "📋 Wallet addresses count: " + contactWallet.getAllWalletAddresses().size());
                Log.d(TAG, "📋 ContactWallet JSON: " + contactWalletJsonString);
            } catch (Exception e) {
                Log.e(TAG, "Error creating ContactWallet JSON", e);
                // Add basic contact info as fallback
                initProps.putString("contactId", contactWallet.getId());
                initProps.putString("contactName", contactWallet.getName());
                initProps.putString("contactAddress", contactWallet.getAddress());
            }
        }

        // Launch the TransferScreen React Native component with all data
        mReactRootView.startReactApplication(
                reactInstanceManager,
                "TransferScreen",
                initProps);

        Log.d(TAG, "Loading React Native TransferScreen with carrier and contact data");
        return mReactRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens after the view exists and is cleared in onDestroy, so
        // TransferModule refers to this fragment only while it lives.
        Log.d(TAG, "React Native TransferScreen loaded - BeagleChat + WalletForBeagleV2 Transfer integration working");

        // Register this fragment with TransferModule
        TransferModule.setCurrentTransferFragment(this);
        Log.d(TAG, "✅ Registered TransferFragment with TransferModule");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensure current activity is set for React Native Alert support
        WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "✅ TransferFragment onResume - current activity set for Alert support");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "⚠️ TransferFragment onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister this fragment from TransferModule, unless a screen shown since has registered
        if (TransferModule.getCurrentTransferFragment() == this) {
            TransferModule.setCurrentTransferFragment(null);
            Log.d(TAG, "✅ Unregistered TransferFragment from TransferModule");
        }

        // Unmounting releases the React application started in onCreateView; the field is nulled
        // so it is not unmounted twice.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Pop the parent fragment back stack if it has entries
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            // If no back stack entries, let the activity handle it
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void goBack() {
        // Method that can be called from React Native modules to go back
        if (getActivity() != null) {
            // Called from React Native modules, which may not run on the main thread, so the
            // fragment manager is touched only on the UI thread.
            getActivity().runOnUiThread(() -> {
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                } else {
                    // If no back stack entries, let the activity handle it
                    getActivity().onBackPressed();
                }
            });
        }
    }
}
