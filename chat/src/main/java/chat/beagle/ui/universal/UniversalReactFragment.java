/*
 * Hosts a React Native module whose name arrives in the fragment arguments, rendering it in a
 * ReactRootView started on the application's shared ReactInstanceManager. The factory methods pack
 * the module name, initial props, an optional ContactWallet and a carrier-data flag into
 * arguments, and onCreate reads them back and rejects a missing module name. onCreateView
 * optionally reads the carrier address and user ID, merges them with contact fields and the
 * caller's props, and starts the module with that bundle. For the two transfer module names, the
 * fragment registers itself with TransferModule after its view exists and clears that registration
 * on destroy.
 */
package chat.beagle.ui.universal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.modules.TransferModule;
import chat.beagle.ui.transfer.TransferFragmentInterface;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;

/**
 * Fragment that hosts a React Native module chosen by name
 */
public class UniversalReactFragment extends Fragment implements DefaultHardwareBackBtnHandler, 
        chat.beagle.ui.transfer.TransferFragmentInterface {
    
    private static final String TAG = "UniversalReactFragment";
    /**
     * Keys shared by the three-argument-list factory method, which writes the arguments, and
     * onCreate, which reads them back; both sides must use the same constants.
     */
    private static final String ARG_MODULE_NAME = "module_name";
    private static final String ARG_INITIAL_PROPS = "initial_props";
    private static final String ARG_CONTACT = "contact";
    private static final String ARG_INCLUDE_CARRIER_DATA = "include_carrier_data";

    private ReactRootView mReactRootView;
    private String moduleName;
    private Bundle initialProps;
    /**
     * Null when no contact was supplied, which makes prepareFinalProps skip all contact keys.
     */
    private ContactWallet contact;
    private boolean includeCarrierData;
    
    // Carrier data
    private String carrierAddress;
    /**
     * Filled by initializeCarrierData before the props are built, and left null when
     * includeCarrierData is false.
     */
    private String carrierUserId;

    /**
     * Factory method to create UniversalReactFragment with module name
     */
    public static UniversalReactFragment newInstance(String moduleName, Bundle initialProps) {
        // Delegates with no contact and with carrier data turned on.
        return newInstance(moduleName, initialProps, null, true);
    }

    /**
     * Factory method with contact
     */
    public static UniversalReactFragment newInstance(String moduleName, Bundle initialProps, Contact contact) {
        ContactWallet contactWallet = null;
        if (contact != null) {
            // Convert Contact to ContactWallet if needed
            contactWallet = contact instanceof ContactWallet ? (ContactWallet) contact : new ContactWallet(contact);
        }
        // Wrapping a plain Contact keeps the stored argument either a ContactWallet or null, which
        // the cast in onCreate depends on.
        return newInstance(moduleName, initialProps, contactWallet, true);
    }
    
    /**
     * Factory method with contact and carrier data options
     */
    public static UniversalReactFragment newInstance(String moduleName, Bundle initialProps, ContactWallet contact, boolean includeCarrierData) {
        UniversalReactFragment fragment = new UniversalReactFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODULE_NAME, moduleName);
        args.putBundle(ARG_INITIAL_PROPS, initialProps);
        // The contact travels as a Serializable, so onCreate must cast it back; a null contact is
        // stored as null.
        args.putSerializable(ARG_CONTACT, contact);
        args.putBoolean(ARG_INCLUDE_CARRIER_DATA, includeCarrierData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            moduleName = getArguments().getString(ARG_MODULE_NAME);
            initialProps = getArguments().getBundle(ARG_INITIAL_PROPS);
            contact = (ContactWallet) getArguments().getSerializable(ARG_CONTACT);
            // The default of true only applies if the key is absent, which does not happen for
            // fragments built by the factory methods.
            includeCarrierData = getArguments().getBoolean(ARG_INCLUDE_CARRIER_DATA, true);
        }
        
        // Missing arguments leave moduleName null as well, so any fragment created without a
        // module name fails here, before a view is built.
        if (moduleName == null) {
            throw new IllegalArgumentException("Module name is required");
        }
        
        Log.d(TAG, "Creating UniversalReactFragment for module: " + moduleName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize carrier data if requested
        if (includeCarrierData) {
            // Runs on every view creation, so the carrier values are re-read each time the view is
            // rebuilt.
            initializeCarrierData();
        }
        
        // 为支持 React Native Alert，设置 WebRTCApplication 的当前 Activity
        chat.beagle.WebRTCApplication.setCurrentActivity(requireActivity());
        Log.d(TAG, "✅ Set current activity for React Native Alert support: " + requireActivity().getClass().getSimpleName());
        
        // A new root view is created on each onCreateView; the previous one is unmounted first.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
        // The root view is built from getContext(), which is non-null here because onCreateView
        // only runs while the fragment is attached.
        mReactRootView = new ReactRootView(getContext());
        // The cast requires the activity's Application to implement ReactApplication, otherwise a
        // ClassCastException is thrown here.
        final ReactInstanceManager reactInstanceManager = 
            ((ReactApplication) requireActivity().getApplication()).getReactNativeHost().getReactInstanceManager();
        
        // Prepare initial properties
        Bundle finalProps = prepareFinalProps();
            
        // Start the requested module
        mReactRootView.startReactApplication(
            reactInstanceManager,
            moduleName,
            finalProps
        );
        
        // Only the prop keys are logged, not their values.
        Log.d(TAG, "Loading React Native module: " + moduleName + " with props: " + 
              (finalProps != null ? finalProps.keySet() : "null"));
        return mReactRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "React Native module '" + moduleName + "' loaded successfully");
        
        // Register this fragment for TransferFragmentInterface if it's a transfer-related module
        if ("TransferScreen".equals(moduleName) || "RecommendedContactsScreen".equals(moduleName)) {
            // Registration repeats on each view creation, and a later fragment of either module
            // replaces this one as the current transfer fragment.
            TransferModule.setCurrentTransferFragment(this);
            Log.d(TAG, "✅ Registered UniversalReactFragment with TransferModule for module: " + moduleName);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // 确保在 Fragment 切换或重新显示时，Activity 引用保持最新
        chat.beagle.WebRTCApplication.setCurrentActivity(requireActivity());
        // Re-setting the activity here keeps it current when this fragment is shown again after
        // another screen replaced it.
        Log.d(TAG, "✅ UniversalReactFragment onResume for module: " + moduleName);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "⚠️ UniversalReactFragment onPause for module: " + moduleName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Unregister from TransferModule if it was registered
        // Cleared only while it is still this one: a screen shown again after it has registered.
        if (("TransferScreen".equals(moduleName) || "RecommendedContactsScreen".equals(moduleName))
                && TransferModule.getCurrentTransferFragment() == this) {
            TransferModule.setCurrentTransferFragment(null);
            Log.d(TAG, "✅ Unregistered UniversalReactFragment from TransferModule for module: " + moduleName);
        }
        
        // Unmount happens before the reference is dropped, so the React application attached to
        // this root is stopped rather than left running.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
        Log.d(TAG, "UniversalReactFragment destroyed for module: " + moduleName);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Call TransferFragmentInterface's goBack() method
        goBack();
    }

    /**
     * Initialize carrier data
     */
    private void initializeCarrierData() {
        // On CarrierException both fields get placeholder text, so the module still receives
        // strings instead of nulls; other exceptions are not caught.
        try {
            Carrier carrier = CarrierClient.getInstance(requireContext()).getCarrier();
            carrierAddress = carrier.getAddress();
            carrierUserId = carrier.getUserId();
            
            Log.d(TAG, "Carrier address: " + carrierAddress);
            Log.d(TAG, "Carrier user ID: " + carrierUserId);
            
        } catch (CarrierException e) {
            Log.e(TAG, "Failed to get carrier data", e);
            carrierAddress = "Error loading address";
            carrierUserId = "Error loading user ID";
        }
    }
    
    /**
     * Prepare final props by merging all data
     */
    private Bundle prepareFinalProps() {
        // Keys are written in this order: carrier, then contact, then initialProps. Because putAll
        // runs last, a caller key such as "preferredCrypto" = "ETH" overwrites the contact's
        // value.
        Bundle finalProps = new Bundle();
        
        // Include carrier data if available
        if (includeCarrierData) {
            finalProps.putString("carrierAddress", carrierAddress);
            finalProps.putString("carrierUserId", carrierUserId);
        }
        
        // Include contact data if available
        if (contact != null) {
            // Basic contact properties for easy access
            finalProps.putString("contactId", contact.getId());
            finalProps.putString("contactName", contact.getName());
            finalProps.putString("contactAddress", contact.getAddress());
            if (contact.getIcon() != null) {
                finalProps.putString("icon", contact.getIcon());
            }
            // "SOL" is used when the contact has no preferred crypto, so this key is always
            // present when a contact exists.
            finalProps.putString("preferredCrypto", 
                contact.getPreferredCrypto() != null ? contact.getPreferredCrypto() : "SOL");
            
            // Full ContactWallet object as JSON string (includes all wallet data)
            try {
                // If toTransferJSON or toString throws, the "contactWallet" key is never added.
                // The catch block rewrites the three basic fields already set above, so the bundle
                // keeps only those fields.
                String contactWalletJson = contact.toTransferJSON().toString();
                finalProps.putString("contactWallet", contactWalletJson);
                Log.d(TAG, "💰 ContactWallet data - ID: " + contact.getId() + 
                      ", Name: " + contact.getName() + 
                      ", Crypto: " + contact.getPreferredCrypto());
            } catch (Exception e) {
                Log.e(TAG, "Error serializing ContactWallet", e);
                // Fallback to basic contact data
                finalProps.putString("contactId", contact.getId());
                finalProps.putString("contactName", contact.getName());
                finalProps.putString("contactAddress", contact.getAddress());
            }
        }
        
        // Merge with provided initial props (provided props take precedence)
        if (initialProps != null) {
            finalProps.putAll(initialProps);
        }
        
        return finalProps;
    }
    
    /**
     * Navigate back: pop the back stack if possible, otherwise let the activity handle it
     */
    @Override
    public void goBack() {
        // When the fragment is detached, getActivity() is null and the call does nothing.
        if (getActivity() != null) {
            // Posted to the UI thread because fragment back-stack operations must run on the main
            // thread, and the caller may be on another thread.
            getActivity().runOnUiThread(() -> {
                // A non-empty parent back stack is popped. With nothing to pop, the press is
                // handed to the activity's own back handling.
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                    Log.d(TAG, "Navigating back from module: " + moduleName);
                } else {
                    getActivity().onBackPressed();
                }
            });
        }
    }
}
