/*
 * Exposes a React Native bridge module that lets script code close the native transfer screen and
 * hand back the result of a transfer. The native screen registers itself through
 * setCurrentTransferFragment in a static slot that every instance of the module shares.
 * closeTransferScreen acts on whatever is in that slot when it is called. reportTransferResult
 * copies known string fields into JSON, parses them into a TransferResult and answers the script
 * through a Promise.
 */
package chat.beagle.modules;

import android.util.Log;

import chat.beagle.model.TransferResult;
import chat.beagle.ui.transfer.TransferFragmentInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;

public class TransferModule extends ReactContextBaseJavaModule {
    
    private static final String TAG = "TransferModule";
    
    // Reference to the current transfer fragment
    private static TransferFragmentInterface currentTransferFragment;
    
    public TransferModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    
    @Override
    public String getName() {
        // The script side looks the module up under this exact string, so renaming it breaks every
        // caller in script code.
        return "TransferModule";
    }
    
    /**
     * Set the current active transfer fragment
     * This should be called when the transfer screen is opened
     */
    public static void setCurrentTransferFragment(TransferFragmentInterface fragment) {
        // Passing null empties the slot, after which closeTransferScreen only logs a warning.
        currentTransferFragment = fragment;
        Log.d(TAG, "Set current transfer fragment: " + (fragment != null ? "active" : "null"));
    }
    
    public static TransferFragmentInterface getCurrentTransferFragment() {
        return currentTransferFragment;
    }

    /**
     * Close the transfer screen by going back to the previous screen
     * This method will be called from React Native
     */
    @ReactMethod
    public void closeTransferScreen() {
        Log.d(TAG, "closeTransferScreen called from React Native");
        
        // With no screen registered the call does nothing but log; the script is told nothing
        // either way, since the method takes no Promise.
        if (currentTransferFragment != null) {
            currentTransferFragment.goBack();
        } else {
            Log.w(TAG, "No transfer fragment available to close");
        }
    }
    
    /**
     * Report the result of a transfer operation
     * This method should be called from the React Native side when a transfer completes
     */
    @ReactMethod
    public void reportTransferResult(ReadableMap resultMap, Promise promise) {
        try {
            Log.d(TAG, "reportTransferResult called from React Native");

            // Only the thirteen keys below are copied and any other key in the map is dropped; a
            // key the map lacks is left out of the JSON rather than set to null.
            JSONObject resultJson = new JSONObject();
            
            if (resultMap.hasKey("cryptoSymbol")) {
                // Each value is read with getString, so a key holding a number or boolean makes
                // the read throw, which lands in the catch below and rejects the promise; send
                // every field as a string, for example amount as "0.5" rather than 0.5.
                resultJson.put("cryptoSymbol", resultMap.getString("cryptoSymbol"));
            }
            if (resultMap.hasKey("amount")) {
                resultJson.put("amount", resultMap.getString("amount"));
            }
            if (resultMap.hasKey("transactionHash")) {
                resultJson.put("transactionHash", resultMap.getString("transactionHash"));
            }
            if (resultMap.hasKey("walletAddress")) {
                resultJson.put("walletAddress", resultMap.getString("walletAddress"));
            }
            if (resultMap.hasKey("status")) {
                resultJson.put("status", resultMap.getString("status"));
            }
            if (resultMap.hasKey("errorMessage")) {
                resultJson.put("errorMessage", resultMap.getString("errorMessage"));
            }
            if (resultMap.hasKey("memo")) {
                resultJson.put("memo", resultMap.getString("memo"));
            }
            if (resultMap.hasKey("networkFee")) {
                resultJson.put("networkFee", resultMap.getString("networkFee"));
            }
            if (resultMap.hasKey("fromAddress")) {
                resultJson.put("fromAddress", resultMap.getString("fromAddress"));
            }
            if (resultMap.hasKey("toAddress")) {
                resultJson.put("toAddress", resultMap.getString("toAddress"));
            }
            if (resultMap.hasKey("contactId")) {
                resultJson.put("contactId", resultMap.getString("contactId"));
            }
            if (resultMap.hasKey("contactName")) {
                resultJson.put("contactName", resultMap.getString("contactName"));
            }
            if (resultMap.hasKey("transferType")) {
                resultJson.put("transferType", resultMap.getString("transferType"));
            }

            // The parsed result is only logged here and is neither stored nor passed on, so a
            // resolved promise means the map was read and parsed, not that anything acted on it.
            TransferResult result = TransferResult.fromJSON(resultJson);
            Log.d(TAG, "Transfer result received: " + result.getCryptoSymbol() + " " + result.getAmount() + " - Status: " + result.getStatus().getValue());

            promise.resolve("Transfer result received successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error processing transfer result", e);
            // Any failure while reading the map, building the JSON, parsing or logging ends here,
            // and the script sees a rejection with code TRANSFER_RESULT_ERROR and the exception's
            // message.
            promise.reject("TRANSFER_RESULT_ERROR", e.getMessage());
        }
    }
}
