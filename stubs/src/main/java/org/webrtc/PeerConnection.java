/*
 * Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in that
 * only lets the app's signalling code run. Offers and answers are minimal SDP made from the
 * constraints and the added tracks; setting a local description yields one host candidate on a
 * loopback UDP port; once both descriptions are set, ICE reports CONNECTED then COMPLETED. All
 * callbacks come from one engine thread. No media flows.
 */
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum IceTransportsType { RELAY, ALL }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public boolean enableDtlsSrtp = true;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private final Random random = new Random();
    private final String ufrag = Long.toHexString(random.nextLong());
    private final String pwd = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private DatagramSocket socket;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        return senders.remove(sender);
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /**
     * Remote candidates are only stored and never checked. Real WebRTC rejects a candidate that
     * comes before a remote description is set; this always returns true.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER, constraints);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER, constraints);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type, MediaConstraints constraints) {
        ENGINE.execute(() -> {
            String sdp;
            synchronized (this) {
                sdp = closed || (type == SessionDescription.Type.ANSWER && remote == null) ? null : sdp(type, constraints);
            }
            if (sdp == null) sdpObserver.onCreateFailure("No remote offer, or connection closed");
            else sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
        });
    }

    private String sdp(SessionDescription.Type type, MediaConstraints constraints) {
        boolean sending = false;
        // Only audio tracks count as sending, so an added video track never makes the video
        // section sendrecv; real WebRTC offers to send each added track.
        for (RtpSender s : senders) sending |= s.track() instanceof AudioTrack;
        boolean[] wanted = {sending || constraints.isTrue("OfferToReceiveAudio"), constraints.isTrue("OfferToReceiveVideo")};
        String[][] media = {{"audio", "111", "opus/48000/2"}, {"video", "96", "VP8/90000"}};
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(random.nextInt(Integer.MAX_VALUE))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (int i = 0; i < media.length; i++) {
            if (!wanted[i]) continue;
            b.append("m=").append(media[i][0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(media[i][1])
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=setup:").append(type == SessionDescription.Type.OFFER ? "actpass" : "active")
                    .append("\r\na=mid:").append(mid++)
                    .append(i == 0 && sending ? "\r\na=sendrecv" : "\r\na=recvonly")
                    .append("\r\na=rtpmap:").append(media[i][1]).append(' ').append(media[i][2]).append("\r\n");
        }
        return b.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        ENGINE.execute(() -> {
            int port;
            synchronized (this) {
                if (closed) port = -1;
                else {
                    local = sdp;
                    port = port();
                }
            }
            if (port < 0) {
                sdpObserver.onSetFailure("Connection closed");
                return;
            }
            sdpObserver.onSetSuccess();
            // Real WebRTC gathers candidates on each network interface and reports its gathering
            // state. Here one loopback host candidate is announced, only when a port could be
            // bound, and onIceGatheringChange is never called.
            if (port > 0) {
                observer.onIceCandidate(new IceCandidate("0", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
            }
            connectWhenBothSet();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        ENGINE.execute(() -> {
            boolean ok;
            synchronized (this) {
                ok = !closed;
                if (ok) {
                    remote = sdp;
                    // The remote audio receiver is added silently. Real WebRTC calls
                    // onSignalingChange, onAddTrack and onAddStream at this point; here none of
                    // them is called.
                    if (sdp.description != null && sdp.description.contains("m=audio")) {
                        receivers.add(new RtpReceiver(new AudioTrack("remote-audio")));
                    }
                }
            }
            if (!ok) {
                sdpObserver.onSetFailure("Connection closed");
                return;
            }
            sdpObserver.onSetSuccess();
            connectWhenBothSet();
        });
    }

    // A loopback UDP port held for this connection's candidate; 0 when none can be had.
    private int port() {
        try {
            if (socket == null) socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            return socket.getLocalPort();
        } catch (SocketException e) {
            return 0;
        }
    }

    private void connectWhenBothSet() {
        synchronized (this) {
            if (closed || connected || local == null || remote == null) return;
            connected = true;
        }
        // Real ICE passes through CHECKING and reaches CONNECTED only after connectivity checks on
        // candidate pairs. Here both states are reported as soon as both descriptions are set,
        // whatever candidates were exchanged.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionChange(IceConnectionState.COMPLETED);
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (socket != null) socket.close();
        }
        ENGINE.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    }
}
