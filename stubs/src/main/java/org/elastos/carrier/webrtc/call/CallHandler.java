/* Stand-in for the Carrier WebRTC SDK (org.elastos.carrier.webrtc.call): a client's call events. */
package org.elastos.carrier.webrtc.call;

import java.nio.ByteBuffer;

public interface CallHandler {

    void onInvite(String from, boolean audio, boolean video, boolean data);

    void onAnswer();

    void onActive();

    void onEndCall(CallReason reason);

    void onIceConnected();

    void onIceDisConnected();

    void onConnectionError(String msg);

    void onConnectionClosed();

    void onMessage(ByteBuffer buf, boolean binary);
}
