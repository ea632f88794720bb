/*
 * Stand-in for the Carrier WebRTC SDK (org.elastos.carrier.webrtc), which can't run here: calls
 * between clients of nodes of the Carrier stand-in in this process. Invite, answer, reject,
 * hang-up and text on the call reach the other side's CallHandler on that client's thread; no
 * media flows, and the video, audio and camera settings are only kept.
 */
package org.elastos.carrier.webrtc;

import android.content.Context;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;
import org.elastos.carrier.webrtc.call.CallHandler;
import org.elastos.carrier.webrtc.call.CallReason;
import org.webrtc.SurfaceViewRenderer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class WebrtcClient {
    private static final Map<String, WebrtcClient> CLIENTS = new ConcurrentHashMap<>();
    private static volatile WebrtcClient instance;

    private final Carrier carrier;
    private final CallHandler handler;
    private final String userId;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-client");
        t.setDaemon(true);
        return t;
    });
    // Call state of both sides changes together, under CLIENTS.
    private volatile String peer;
    private boolean incoming;
    private boolean active;
    private boolean videoEnabled;
    private boolean audioEnabled = true;
    private boolean frontCamera = true;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    public WebrtcClient(Context context, Carrier carrier, CallHandler handler) {
        this.carrier = carrier;
        this.handler = handler;
        try {
            userId = carrier.getUserId();
        } catch (CarrierException e) {
            throw new IllegalStateException(e);
        }
        CLIENTS.put(userId, this);
    }

    public static WebrtcClient initialize(Context context, Carrier carrier, CallHandler handler) {
        instance = new WebrtcClient(context, carrier, handler);
        return instance;
    }

    public static WebrtcClient getInstance() {
        return instance;
    }

    // The peer must be a friend whose node and client are online. A peer that has not answered
    // is invited anew when called again.
    public void makeCall(String peer) throws CarrierException {
        WebrtcClient other = CLIENTS.get(peer);
        if (!carrier.isReady() || !carrier.isFriend(peer) || other == null || !other.carrier.isReady()) {
            throw new CarrierException("Peer is not an online friend: " + peer);
        }
        synchronized (CLIENTS) {
            if (this.peer != null && (active || !peer.equals(this.peer))) {
                throw new CarrierException("Already in a call with " + this.peer);
            }
            if (other.peer != null && !userId.equals(other.peer)) {
                post(h -> h.onEndCall(CallReason.BUSY));
                return;
            }
            this.peer = peer;
            other.peer = userId;
            incoming = false;
            other.incoming = true;
        }
        boolean video = videoEnabled;
        // Only the invite event reaches the peer. The SDK signals calls over the Carrier network,
        // but here nothing is sent as a friend message.
        other.post(h -> h.onInvite(userId, true, video, true));
    }

    public void answerCall() {
        WebrtcClient other;
        synchronized (CLIENTS) {
            other = other();
            if (other == null || !incoming || active) return;
            active = other.active = true;
        }
        other.post(h -> {
            h.onAnswer();
            h.onActive();
        });
        post(CallHandler::onActive);
    }

    public void rejectCall() {
        WebrtcClient other = end();
        if (other != null) other.post(h -> h.onEndCall(CallReason.REJECT));
    }

    public void hangupCall() {
        WebrtcClient other = end();
        if (other != null) other.post(h -> h.onEndCall(CallReason.NORMAL_HANGUP));
    }

    // Text on an active call; false when there is none.
    public boolean sendMessage(String message) {
        WebrtcClient other;
        synchronized (CLIENTS) {
            other = active ? other() : null;
        }
        if (other == null) return false;
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // The text goes straight to the peer's handler, always flagged as not binary, with no data
        // channel behind it.
        other.post(h -> h.onMessage(ByteBuffer.wrap(bytes), false));
        return true;
    }

    public String getPeerAddress() {
        return peer;
    }

    public void renderVideo(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        localRenderer = local;
        remoteRenderer = remote;
    }

    public void setVideoEnable(boolean enable) {
        videoEnabled = enable;
    }

    public void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    private WebrtcClient other() {
        WebrtcClient other = peer == null ? null : CLIENTS.get(peer);
        return other != null && userId.equals(other.peer) ? other : null;
    }

    private WebrtcClient end() {
        synchronized (CLIENTS) {
            WebrtcClient other = other();
            peer = null;
            active = false;
            if (other != null) {
                other.peer = null;
                other.active = false;
            }
            return other;
        }
    }

    private void post(Consumer<CallHandler> call) {
        thread.execute(() -> call.accept(handler));
    }
}
