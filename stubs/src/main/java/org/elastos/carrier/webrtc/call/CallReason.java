/* Stand-in for the Carrier WebRTC SDK (org.elastos.carrier.webrtc.call): why a call ended. */
package org.elastos.carrier.webrtc.call;

public enum CallReason {
    NORMAL_HANGUP, REJECT, BUSY
}
