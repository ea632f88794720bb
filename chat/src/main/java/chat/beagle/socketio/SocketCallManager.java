/*
 * The first getInstance builds the single manager from the application context, so the provider it
 * owns outlives any activity. The constructor registers one callback: a REJECT end reason closes
 * the call screen on the main thread, connection errors go to the call screen if one exists, and
 * every other event is only logged. The call methods hand their arguments to that provider, and
 * rejectCall first gives it a call for the cached incoming caller.
 */
package chat.beagle.socketio;

import android.content.Context;
import android.util.Log;

import chat.beagle.MainActivity;
import chat.beagle.model.RuntimeData;
import chat.beagle.ui.call.CallFragment;

import org.elastos.carrier.webrtc.call.CallReason;

/**
 * Owns the app's one SocketIOProvider and places, answers and rejects the calls that go over it.
 */
public class SocketCallManager {
    private static final String TAG = "SocketCallManager";
    private static SocketCallManager instance;

    private final SocketIOProvider socketProvider;

    /**
     * synchronized, so two threads calling first at the same time can't build two managers and two
     * providers.
     */
    public static synchronized SocketCallManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's context, so no activity is kept
            // alive by this singleton.
            instance = new SocketCallManager(context.getApplicationContext());
        }
        return instance;
    }

    private SocketCallManager(Context context) {
        socketProvider = new SocketIOProvider(context);
        socketProvider.setSignalMessageCallback(new SignalMessageCallback() {
            @Override
            public void onEndCall(CallReason reason) {
                Log.d(TAG, "onEndCall: " + reason);
                // A bye already closes the call screen; a hang-up or reject from the peer does not.
                if (reason == CallReason.REJECT) {
                    // Moved to the main thread because the call screen is a view and the provider
                    // may report from any thread.
                    MainActivity.runOnMainThread(() -> {
                        if (CallFragment.INSTANCE != null) {
                            CallFragment.INSTANCE.disconnect();
                        }
                    });
                }
            }

            @Override
            public void onIceConnected() {
                Log.d(TAG, "onIceConnected");
            }

            @Override
            public void onIceDisConnected() {
                Log.d(TAG, "onIceDisConnected");
            }

            @Override
            public void onConnectionError(String message) {
                Log.e(TAG, "onConnectionError: " + message);
                // Called on whatever thread the provider reports from; when no call screen exists
                // the error is only logged.
                if (CallFragment.INSTANCE != null) {
                    CallFragment.INSTANCE.onCallException(message);
                }
            }
        });
    }

    public SocketIOProvider getSocketProvider() {
        return socketProvider;
    }

    public void makeSocketCall(String friendId, boolean video) {
        socketProvider.makeCall(friendId, video);
    }

    public void answerSocketCall(String callId, String callerId) {
        socketProvider.answerCall(callId, callerId);
    }

    public void rejectCall(String callId) {
        // A callee that has not answered has no call in the provider yet.
        socketProvider.ensureIncomingCallInitialized(callId, RuntimeData.getInstance().getCacheIncomingCall(), false);
        // The provider's call must exist before rejecting it, hence this order.
        socketProvider.rejectCall(callId);
    }
}
