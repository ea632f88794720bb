/*
 * A mutable holder for one call: friend and video flag are fixed by the constructor, while call
 * id, state and peer connection can change. Each new Call gets a random call id of its own, which
 * setCallId replaces when the id must match one already in use.
 */
package chat.beagle.socketio;

import java.util.UUID;

import org.webrtc.PeerConnection;

/** One Socket.IO call with a friend; its call id names the signalling room. */
public class Call {

    public enum CallState {
        CALLING, RINGING, REJECTED
    }

    private final String friendId;
    private final boolean hasVideo;
    /**
     * A fresh random UUID for every new Call; setCallId overrides it.
     */
    private String callId = UUID.randomUUID().toString();
    /**
     * Null until setState is called, so a new call has no state yet.
     */
    private CallState state;
    /**
     * Null until a connection is attached with setPeerConnection.
     */
    private PeerConnection peerConnection;

    public Call(String friendId, boolean hasVideo) {
        this.friendId = friendId;
        this.hasVideo = hasVideo;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFriendId() {
        return friendId;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }
}
