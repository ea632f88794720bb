/*
 * One flat message shape serves every Type: type names the kind, and any other field may be left
 * at its default, null, false or 0, when a message doesn't use it. The nested IceCandidate carries
 * the three parts WebRTC needs to add a remote candidate: the candidate line, its media id and its
 * m-line index.
 */
package chat.beagle.socketio;

/**
 * A signalling message as Gson writes it onto the Socket.IO "message" event; the field and
 * constant names are the wire format.
 */
public class RtcSignal {

    /**
     * Gson writes a constant by its name, so renaming one changes the message on the wire.
     */
    public enum Type {
        OFFER, ANSWER, CANDIDATE, HANGUP, ACTION, BYE, ONLINE, EVENT, REJECT
    }

    public static class IceCandidate {
        private String candidate;
        // Older peers send the candidate line under "sdp".
        private String sdp;
        private String sdpMid;
        /**
         * An int, so a candidate without this field reads as 0, not null.
         */
        private int sdpMLineIndex;

        public String getCandidate() {
            return candidate;
        }

        public void setCandidate(String candidate) {
            this.candidate = candidate;
        }

        /**
         * No setter: this value arrives only through deserialization.
         */
        public String getSdp() {
            return sdp;
        }

        public String getSdpMid() {
            return sdpMid;
        }

        public void setSdpMid(String sdpMid) {
            this.sdpMid = sdpMid;
        }

        public int getSdpMLineIndex() {
            return sdpMLineIndex;
        }

        public void setSdpMLineIndex(int sdpMLineIndex) {
            this.sdpMLineIndex = sdpMLineIndex;
        }
    }

    private Type type;
    private String callId;
    private String event;
    private String action;
    private String[] options;
    private String sdp;
    /**
     * A message without hasVideo reads as false.
     */
    private boolean hasVideo;
    /**
     * An array, so one message can carry several candidates; null when the message has none.
     */
    private IceCandidate[] candidates;
    private String reason;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    /**
     * Gson serializes the fields, not the getters, so this getter's name doesn't change the JSON
     * key.
     */
    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public IceCandidate[] getCandidates() {
        return candidates;
    }

    public void setCandidates(IceCandidate[] candidates) {
        this.candidates = candidates;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
