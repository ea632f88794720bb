package chat.beagle.socketio;

import org.elastos.carrier.webrtc.call.CallReason;

/** What a signalling channel reports about the call it carries. */
public interface SignalMessageCallback {

    /**
     * Called after the provider has already cleaned up the call.
     */
    void onEndCall(CallReason reason);

    void onIceConnected();

    void onIceDisConnected();

    void onConnectionError(String message);
}
