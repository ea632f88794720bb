package chat.beagle.ui.universal;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import chat.beagle.R;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;

/**
 * Helper class for easy navigation to React Native modules
 * Provides convenient methods to navigate to different React Native screens
 */
public class ReactNavigationHelper {

    /**
     * Builds UniversalReactFragment instances and swaps them into nav_host_fragment, each pushed
     * onto the back stack.
     */
    private static final String TAG = "ReactNavigationHelper";

    /**
     * Navigate to a React Native module without additional data
     *
     * @param activity   The current FragmentActivity
     * @param moduleName Name of the React Native module to load
     */
    public static void navigateToReactScreen(FragmentActivity activity, String moduleName) {
        navigateToReactScreen(activity, moduleName, null, null, true, true);
    }

    /**
     * Navigate to a React Native module with additional Bundle data
     *
     * @param activity   The current FragmentActivity
     * @param moduleName Name of the React Native module to load
     * @param bundle     Additional Bundle data to pass to React Native
     */
    public static void navigateToReactScreen(FragmentActivity activity, String moduleName, Bundle bundle) {
        navigateToReactScreen(activity, moduleName, bundle, null, true, true);
    }

    /**
     * Navigate to a React Native module with Contact data
     *
     * @param activity   The current FragmentActivity
     * @param moduleName Name of the React Native module to load
     * @param contact    Contact data to pass to React Native
     */
    public static void navigateToReactScreen(FragmentActivity activity, String moduleName, Contact contact) {
        ContactWallet contactWallet = null;
        if (contact != null) {
            // Convert Contact to ContactWallet
            contactWallet = contact instanceof ContactWallet ? (ContactWallet) contact : new ContactWallet(contact);
        }
        navigateToReactScreen(activity, moduleName, null, contactWallet, true, true);
    }

    /**
     * Navigate to a React Native module with full configuration
     *
     * @param activity              The current FragmentActivity
     * @param moduleName            Name of the React Native module to load
     * @param bundle                Additional Bundle data to pass to React Native
     * @param contactWallet         ContactWallet data to pass to React Native
     * @param includeCarrierData    Whether the Carrier address and user id go into the props
     * @param replaceCurrent        Currently unused
     */
    public static void navigateToReactScreen(FragmentActivity activity, String moduleName,
            Bundle bundle, ContactWallet contactWallet,
            boolean includeCarrierData, boolean replaceCurrent) {
        // Any error, including a failed fallback transaction, is only logged, so a failed
        // navigation leaves the current screen in place.
        try {
            // Create the React Native fragment
            UniversalReactFragment reactFragment = UniversalReactFragment.newInstance(moduleName, bundle, contactWallet,
                    includeCarrierData);

            // TransferScreen and RecommendedContactsScreen run the same replace and back stack
            // steps as useFragmentTransaction, retrying through it if the first attempt throws.
            if ("TransferScreen".equals(moduleName)) {
                // Replace directly, falling back to the helper transaction on failure
                try {
                    FragmentTransaction transaction = activity.getSupportFragmentManager()
                            .beginTransaction();
                    // The tag and back stack name are both "react_" plus the module name, e.g.
                    // "react_TransferScreen".
                    transaction.replace(R.id.nav_host_fragment, reactFragment, "react_" + moduleName);
                    transaction.addToBackStack("react_" + moduleName);
                    transaction.commit();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to use nav component, using fragment transaction", e);
                    useFragmentTransaction(activity, reactFragment, moduleName);
                }
            } else if ("RecommendedContactsScreen".equals(moduleName)) {
                // Replace directly, falling back to the helper transaction on failure
                try {
                    FragmentTransaction transaction = activity.getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.nav_host_fragment, reactFragment, "react_" + moduleName);
                    transaction.addToBackStack("react_" + moduleName);
                    transaction.commit();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to use nav component, using fragment transaction", e);
                    useFragmentTransaction(activity, reactFragment, moduleName);
                }
            } else {
                // Use fragment transaction for other screens
                useFragmentTransaction(activity, reactFragment, moduleName);
            }

            // Also logged after a fallback transaction has succeeded.
            Log.d(TAG, "✅ Successfully navigated to React Native fragment: " + moduleName);

        } catch (Exception e) {
            Log.e(TAG, "❌ Error navigating to React Native fragment: " + moduleName, e);
        }
    }

    private static void useFragmentTransaction(FragmentActivity activity, UniversalReactFragment reactFragment,
            String moduleName) {
        // commit is asynchronous and throws if the activity state has already been saved; that
        // exception reaches the outer catch.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.nav_host_fragment, reactFragment, "react_" + moduleName);
        transaction.addToBackStack("react_" + moduleName);
        transaction.commit();
        Log.d(TAG, "Used fragment transaction for module: " + moduleName);
    }

    /**
     * Quick navigation methods for common modules
     */
    public static void navigateToWallet(FragmentActivity activity) {
        navigateToReactScreen(activity, Modules.WALLET);
    }

    public static void navigateToMeeting(FragmentActivity activity) {
        navigateToReactScreen(activity, Modules.MEETING);
    }

    public static void navigateToAssets(FragmentActivity activity) {
        navigateToReactScreen(activity, Modules.ASSETS);
    }

    public static void navigateToTransfer(FragmentActivity activity, Contact contact) {
        navigateToReactScreen(activity, Modules.TRANSFER, contact);
    }

    public static void navigateToTransfer(FragmentActivity activity, ContactWallet contactWallet) {
        // Calls the full overload directly so an existing ContactWallet is not wrapped again.
        navigateToReactScreen(activity, Modules.TRANSFER, null, contactWallet, true, true);
    }

    public static void navigateToRecommendedContacts(FragmentActivity activity) {
        navigateToReactScreen(activity, Modules.RECOMMENDED_CONTACTS);
    }

    /**
     * Constants for common React Native module names
     */
    public static class Modules {
        /**
         * These names must match the components registered on the React Native side, or the root
         * view has nothing to load.
         */
        public static final String WALLET = "WalletForBeagleV2";
        public static final String MEETING = "MeetingScreen";
        public static final String ASSETS = "AssetsScreen";
        public static final String TRANSFER = "TransferScreen";
        public static final String RECOMMENDED_CONTACTS = "RecommendedContactsScreen";
    }
}
