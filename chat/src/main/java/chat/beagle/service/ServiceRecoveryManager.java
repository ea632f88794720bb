package chat.beagle.service;

import android.content.Context;
import android.util.Log;

import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;

/**
 * Brings the app's own background parts back after a process start: the cached runtime state and
 * the Carrier node, so that friends and messages reach this device before any screen is opened.
 */
public class ServiceRecoveryManager {
    private static final String TAG = "ServiceRecoveryManager";
    private static ServiceRecoveryManager instance;

    private final Context context;

    /**
     * Keeps the application context, so the one instance does not hold on to the activity or
     * service that first asks for it.
     */
    public static synchronized ServiceRecoveryManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceRecoveryManager(context.getApplicationContext());
        }
        return instance;
    }

    private ServiceRecoveryManager(Context context) {
        this.context = context;
    }

    public void recoverServices() {
        RuntimeData.getInstance().initACache(context);
        // Called to create the Carrier client; the returned instance is not kept.
        CarrierClient.getInstance(context);
        Log.d(TAG, "recoverServices: Carrier client running");
    }
}
