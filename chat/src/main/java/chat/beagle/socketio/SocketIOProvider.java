/*
 * Implements RTCProvider for one-to-one audio calls. A Socket.IO client carries JSON-wrapped
 * RtcSignal messages between peers, and a WebRTC PeerConnectionFactory builds peer connections
 * from ICE servers read from the app config. connectToServer replaces any old socket and registers
 * listeners. Connect errors lead to retries on the same server, then the next server in the list,
 * then a list fetched from the emergency config URLs, and a WebSocket error sends a server to
 * polling-only transport. Outgoing signals wait in pendingTasks until the server reports this user
 * in the room, and incoming signals are dispatched by type to handlers that drive currentCall, its
 * PeerConnection and CallFragment.INSTANCE. cleanupCall ends a call, drops the socket and returns
 * status to DISCONNECTED.
 */
package chat.beagle.socketio;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import chat.beagle.MainActivity;
import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;
import chat.beagle.socketio.RtcSignal.IceCandidate;
import chat.beagle.socketio.RtcSignal.Type;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.util.PushUtil;
import chat.beagle.util.XToastUtils;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.exceptions.CarrierException;
import org.elastos.carrier.webrtc.call.CallReason;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaConstraints.KeyValuePair;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One instance holds at most one call in currentCall; the caller path runs makeCall, then an
 * accept ACTION, then createAndSendOffer, and the callee path runs answerCall or
 * ensureIncomingCallInitialized, then an OFFER, then handleOffer.
 */
public class SocketIOProvider implements RTCProvider {
    private static final String TAG = "SocketIOProvider";
    /**
     * Last-resort server, used by ensureSocketIoServers and getCurrentSocketIoServer when the
     * configured list is empty.
     */
    private static final String SERVER_URL = "https://rtc-signal.example:3002";
    /**
     * handleConnectionError increments before comparing, so each server gets two delayed retries
     * (after 2 s and 4 s) and the third error moves on to another server.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private final Context context;
    private final Carrier carrier;
    private Socket socket;
    private SignalMessageCallback signalCallback;
    /**
     * Shared by the connect-error, disconnect and connect listeners; it is reset on a successful
     * connect, on a switch to polling-only, and after the retries for a server run out.
     */
    private int retryCount = 0;

    /**
     * Replaced by makeCall, answerCall, handleOffer and ensureIncomingCallInitialized, and set to
     * null only by cleanupCall; the accept, answer, candidate and bye handlers all read it.
     */
    private Call currentCall;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private EglBase eglBase;
    /**
     * Filled by setupIceServers, which appends without clearing, so getIceServers and
     * createPeerConnection refill it only when it is empty.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Only CONNECTED_TO_ROOM lets send emit; every other value makes send queue the signal.
     */
    private ProviderStatus status;
    /**
     * Signals held back by send until the room is joined; handlePendingTasks drains the list and
     * puts back any signal whose resend throws.
     */
    private final List<SignalTask> pendingTasks = new ArrayList<>();
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    /**
     * Ordered candidate servers; currentServerIndex points into this list and advanceToNextServer
     * moves forward through it without wrapping.
     */
    private final List<String> socketIoServerUrls = new ArrayList<>();
    /**
     * URLs that once failed with a WebSocket error; connectToServer(String) uses polling-only
     * transport for them, and nothing in this class removes an entry.
     */
    private final Set<String> pollingFallbackServers = new HashSet<>();
    private final Gson gson = new Gson();
    /**
     * Tried in order by fetchEmergencySocketIoServers; the first one that yields at least one
     * server URL supplies the whole new list.
     */
    private static final String[] EMERGENCY_CONFIG_URLS = new String[] {
            "https://config-primary.example/assets/bgservers.json",
            "https://config-backup.example/assets/bgservers.json"
    };
    /**
     * Index of the server in use; loadSocketIoServersFromConfig, connect(String) and a finished
     * emergency fetch reset it to 0.
     */
    private int currentServerIndex = 0;
    /**
     * Once true, handleConnectionError gives up instead of fetching the emergency list again;
     * reloading from config or connect(String) with a URL sets it back to false.
     */
    private boolean usingEmergencyServers = false;
    /**
     * Stops a second fetch thread from starting while one is running; the thread clears it before
     * it either connects or gives up.
     */
    private boolean fetchingEmergencyConfig = false;
    /**
     * Both values are recorded only after socket.connect() returns, and the connect-error listener
     * reads them to decide whether a polling-only retry is still possible.
     */
    private boolean usingPollingOnly = false;
    private String currentServerUrl = null;

    /**
     * send emits only in CONNECTED_TO_ROOM; EVENT_CONNECT sets CONNECTED, the connectToRoom event
     * for this user sets CONNECTED_TO_ROOM, and cleanupCall sets DISCONNECTED.
     */
    public enum ProviderStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CONNECTED_TO_ROOM
    }

    /**
     * The order matters: carrier must exist before getCurrentUserId can be used, and the factory
     * must be built before any peer connection. Any failure, including a config without an
     * iceServers array, becomes a RuntimeException, so construction either completes or throws.
     */
    public SocketIOProvider(Context context) {
        this.status = ProviderStatus.DISCONNECTED;
        this.context = context;
        try {
            this.carrier = CarrierClient.getInstance(context).getCarrier();
            initializePeerConnectionFactory();
            setupIceServers();
            loadSocketIoServersFromConfig(WebRTCApplication.getConfig());
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize", e);
            throw new RuntimeException("Failed to initialize", e);
        }
    }

    /**
     * Fills the server list if it is empty and connects to the server at currentServerIndex;
     * retryCount is not reset here.
     */
    @Override
    public void connect() {
        ensureSocketIoServers();
        connectToServer(getCurrentSocketIoServer());
    }

    /**
     * A null or blank URL keeps the current list; otherwise the list becomes just that trimmed
     * URL, so after it fails handleConnectionError has no next server and moves straight to the
     * emergency fetch.
     */
    @Override
    public void connect(String serverUrl) {
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            socketIoServerUrls.clear();
            socketIoServerUrls.add(serverUrl.trim());
            currentServerIndex = 0;
            usingEmergencyServers = false;
        }
        connect(); // Call without parameters to use current server list
    }

    /**
     * Must run on each newly created socket, because connectToServer calls off() on the old one;
     * every handler reads the shared fields, not a copy taken at registration.
     */
    private void setupSocketListeners() {
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            Log.e(TAG, "Socket connection error details: " + args[0]);
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.onCallException("Socket connection error: " + args[0]);
            }
            // Each URL falls back to polling only once. For example, a WebSocket error on server A
            // adds A to the set and reconnects to A with only "polling"; a later error on A finds
            // A in the set and falls through to handleConnectionError.
            if (!usingPollingOnly && shouldFallbackToPolling(args)) {
                if (currentServerUrl != null && !pollingFallbackServers.contains(currentServerUrl)) {
                    pollingFallbackServers.add(currentServerUrl);
                    // A fresh retry budget, so the polling-only attempt gets its own two retries
                    // before the server is abandoned.
                    retryCount = 0;
                    Log.w(TAG, "WebSocket error detected. Retrying with polling only for: " + currentServerUrl);
                    connectToServer(currentServerUrl, true);
                    return;
                }
            }
            if (args[0] instanceof Exception) {
                Exception e = (Exception) args[0];
                Log.e(TAG, "Connection error stack trace:", e);
                // Sleeps 5 seconds on the thread delivering this event before the error is
                // counted, so this listener blocks for that time.
                if (e.getMessage() != null && e.getMessage().contains("server error")) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // The error is counted here, and this may retry, change server or start the emergency
            // fetch.
            handleConnectionError();
        });

        socket.on(Socket.EVENT_DISCONNECT, args -> {
            Log.d(TAG, "Socket disconnected with reason: " + (args.length > 0 ? args[0] : "unknown"));
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.onCallException("Socket disconnected: " + (args.length > 0 ? args[0] : "unknown"));
            }
            // A disconnect is handled as an error only while the retry budget is not spent;
            // handleConnectionError then increments retryCount once more.
            if (retryCount < MAX_RETRY_COUNT) {
                handleConnectionError();
            }
        });

        socket.on(Socket.EVENT_CONNECT, args -> {
            Log.d(TAG, "Socket connected");
            // Connected but not yet in the room, so the online signal and accept signal below are
            // queued by send rather than emitted.
            status = ProviderStatus.CONNECTED;
            retryCount = 0;
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.showCallLogCentered("Socket.IO connected", Color.GREEN);
            }

            try {
                //signal online
                RtcSignal onlineSignal = new RtcSignal();
                onlineSignal.setType(Type.EVENT);
                // With no call, the call id and peer id are empty strings, and the signal is still
                // queued.
                onlineSignal.setCallId(currentCall != null ? currentCall.getCallId() : "");
                onlineSignal.setEvent("online");
                send(onlineSignal, currentCall != null ? currentCall.getFriendId() : "");

                //join new channel
                JSONObject idData = new JSONObject();
                // Asks to join the channel named by the call id; status changes only when the
                // connectToRoom event for this user arrives.
                idData.put("channel", currentCall != null ? currentCall.getCallId() : "");
                idData.put("sender", getCurrentUserId());
                socket.emit("new-channel", idData);

                Log.d(TAG, "Joined new channel: " + idData);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send online event", e);
            }

            // 如果是被呼叫方，发送接受信号
            // With no call set, only the pending tasks are handled.
            Log.d(TAG, "Current call state: " + (currentCall != null ? currentCall.getState() : null));
            // Callee side: the accept joins the online signal in the queue, and the return skips
            // handlePendingTasks, so both go out when connectToRoom flushes the queue.
            if (currentCall != null && currentCall.getState() == Call.CallState.RINGING) {
                RtcSignal signal = new RtcSignal();
                signal.setType(Type.ACTION);
                signal.setAction("accept");
                signal.setCallId(currentCall.getCallId());
                signal.setOptions(new String[]{"audio"});

                try {
                    send(signal, currentCall.getFriendId());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send accept signal", e);
                }
                return;
            } else if (currentCall != null && currentCall.getState() == Call.CallState.CALLING) {
                try{
                    String payload = PushUtil.buildPayload(getCurrentUserId(), RuntimeData.getInstance().getUserName(), currentCall.getCallId(), false);
                    Log.d(TAG, "payload: " + payload);
                    if(PushUtil.push(currentCall.getFriendId(), payload)) {
                        Log.d(TAG, "Push notification sent successfully");
                        if (CallFragment.INSTANCE != null) {
                            CallFragment.INSTANCE.showCallLogCentered("Push notification sent", Color.GREEN);
                        }
                    } else {
                        Log.e(TAG, "Failed to send push notification");
                        if (CallFragment.INSTANCE != null) {
                            CallFragment.INSTANCE.showCallLogCentered("Push notification failed", Color.RED);
                        }
                    }
                }catch (Exception e){
                    Log.e(TAG, "Push notification failed", e);
                    XToastUtils.error("call push error.");
                }
            }
            
            // Process any pending tasks
            handlePendingTasks();
        });

        // Expects the same shape that send builds: a "sender" string and a "data" string holding
        // the Gson JSON of an RtcSignal; any parse error drops the message after logging.
        socket.on("message", args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                String sender = data.getString("sender");
                RtcSignal signal = gson.fromJson(data.getString("data"), RtcSignal.class);
                handleSignalMessage(signal, sender);
            } catch (Exception e) {
                Log.e(TAG, "Error handling message", e);
            }
        });

        // Only this user's own join moves status to CONNECTED_TO_ROOM and flushes the queue; joins
        // by other users are only logged. A CarrierException from getUserId is caught below.
        socket.on("connectToRoom", args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "connectToRoom: " + data);
                String sender = data.getString("sender");
                if (sender.equals(carrier.getUserId())) {
                    Log.d(TAG, "Connected to room");
                    status = ProviderStatus.CONNECTED_TO_ROOM;
                    handlePendingTasks(); // 处理挂起的消息
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling room connection", e);
            }
        });

        // When this user is the one leaving, disconnect() sends BYE if a call is active and then
        // cleans up; another user leaving is only logged.
        socket.on("disconnectToRoom", args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "disconnectToRoom: " + data);
                String sender = data.getString("sender");
                if (sender.equals(getCurrentUserId())) {
                    Log.d(TAG, "I am leaving room: " + sender);
                    // status is still CONNECTED_TO_ROOM here, so the BYE is emitted at once
                    // instead of queued.
                    disconnect();
                } else {
                    Log.d(TAG, "Someone leaves room: " + sender);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling room disconnection", e);
            }
        });

        // Generic socket errors are only logged and do not touch the retry logic.
        socket.on("error", args -> {
            if (args != null && args.length > 0){
                Log.d(TAG, "Args: " + args[0].toString());
            }
        });

        // Only updates the UI and logs; call state is not changed by this event.
        socket.on("friendOnline", args -> {
            Log.d(TAG, "Friend is online");
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.showCallLogCentered("Remote peer online", Color.GREEN);
            }
            try {
                JSONObject data = (JSONObject) args[0];
                String userId = data.getString("userId");
                
                // Check if this is the user we're trying to call
                if (currentCall != null && userId.equals(currentCall.getFriendId())) {
                    Log.d(TAG, "Call target is online, proceeding with call");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling friend online", e);
            }
        });
    }

    /**
     * Runs on the Socket.IO event thread; any exception thrown by a handler is caught at the end
     * of this method and reported to CallFragment.
     */
    private void handleSignalMessage(RtcSignal signal, String sender) {
        if (signal == null) {
            Log.e(TAG, "Received null signal");
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.onCallException("Received null signal");
            }
            return;
        }

        Log.d(TAG, "Handling signal: " + signal.getType() + " from: " + sender);
        try {
            switch (signal.getType()) {
                case OFFER:
                    // An offer is taken only from the current call's friend with the same call id,
                    // so the callee must already have currentCall set by answerCall or
                    // ensureIncomingCallInitialized.
                    if (!isCurrentCallPeer(signal, sender)) {
                        Log.w(TAG, "Ignoring offer not matching current call from: " + sender);
                        break;
                    }
                    handleOffer(signal, sender);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                        CallFragment.INSTANCE.onCallConnected();
                    }
                    break;
                // No peer check is made here; handleAnswer ignores the answer when there is no
                // peer connection yet.
                case ANSWER:
                    handleAnswer(signal);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                        CallFragment.INSTANCE.onCallConnected();
                    }
                    break;
                case CANDIDATE:
                    handleCandidate(signal);
                    break;
                case REJECT:
                // Reject and hangup share one path: the call is cleaned up and onEndCall reports
                // REJECT in both cases.
                case HANGUP:
                    handleHangup(sender);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.disconnected);
                        CallFragment.INSTANCE.onRemoteHangup();
                    }
                    break;
                // Caller side: the callee's accept triggers creating the peer connection and
                // sending the offer; currentCall must be set by makeCall, or the outer catch
                // reports the exception.
                case ACTION:
                    if ("accept".equals(signal.getAction())) {
                        if (CallFragment.INSTANCE != null) {
                            CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                            CallFragment.INSTANCE.onRemoteAccepted();
                        }
                        PeerConnection pc = createPeerConnection();
                        currentCall.setPeerConnection(pc);
                        createAndSendOffer(pc, sender, signal.getCallId());
                    }
                    break;
                case BYE:
                    handleBye(signal, sender);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.disconnect();
                        CallFragment.INSTANCE.onRemoteHangup();
                    }
                    break;
                case ONLINE:
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.onRemoteJoined();
                    }
                    break;

                // Includes the "online" event each peer queues on connect; handleEvent only logs
                // it.
                case EVENT:
                    handleEvent(signal, sender);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.onRemoteEvent(signal.getEvent());
                    }
                    break;
                default:
                    Log.w(TAG, "Unhandled signal type: " + signal.getType());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling message", e);
            if (CallFragment.INSTANCE != null) {
                CallFragment.INSTANCE.onCallException("Error handling message: " + e.getMessage());
            }
        }
    }

    /**
     * Each entry that has a "url" becomes an IceServer, with a username and password only when
     * both "username" and "credential" are present; entries without "url" are skipped. An entry
     * that throws is logged and skipped, but a config with no iceServers array throws.
     */
    private void setupIceServers() {
        JSONObject config = WebRTCApplication.getConfig();
        try {
            JSONArray iceServersArray = config.getJSONArray("iceServers");
            Log.d(TAG, "Loaded " + iceServersArray.length() + " ice servers");
            for (int i = 0; i < iceServersArray.length(); i++) {
                JSONObject server = iceServersArray.getJSONObject(i);
                Log.d(TAG, "Ice server " + i + ": " + server.optString("url"));

                if (server.has("url")) {
                    Log.d(TAG, "Ice server url " + i + ": " + server.getString("url"));
                }
                if (server.has("username")) {
                    Log.d(TAG, "Ice server username " + i + ": " + server.getString("username"));
                }
                if (server.has("credential")) {
                    // Only the presence of the credential is logged, never its value.
                    Log.d(TAG, "Ice server credential " + i + ": ***");
                }
                try {
                    if (server.has("url") && server.has("username") && server.has("credential")) {
                        iceServers.add(
                            PeerConnection.IceServer.builder(server.getString("url"))
                                .setUsername(server.getString("username"))
                                .setPassword(server.getString("credential"))
                                .createIceServer()
                        );
                    } else if (server.has("url")) {
                        iceServers.add(
                            PeerConnection.IceServer.builder(server.getString("url"))
                                .createIceServer()
                        );
                    }
                    Log.d(TAG, "ICE servers configured with default servers");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to configure ICE servers", e);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The Gson JSON of the signal is nested as a string under "data" next to the sender id; peerId
     * is kept only in the queued task and is never put into the payload.
     */
    @Override
    public void send(RtcSignal signal, String peerId) throws Exception {
        String data = gson.toJson(signal);
        JSONObject payload = new JSONObject();
        payload.put("data", data);
        payload.put("sender", getCurrentUserId());

        Log.d(TAG, "Sending RtcSignal: " + data);

        // Any status other than CONNECTED_TO_ROOM queues the signal; from DISCONNECTED it also
        // starts a connection, whose room join later flushes the queue.
        switch (status) {
            case CONNECTING:
            case CONNECTED:
            case DISCONNECTED:
                Log.d(TAG, "Socket not ready, queueing message");
                pendingTasks.add(new SignalTask(peerId, signal));
                if (status == ProviderStatus.DISCONNECTED) {
                    connect();
                }
                break;
            case CONNECTED_TO_ROOM:
                socket.emit("message", payload);
                break;
        }
    }

    /**
     * The room id is upper-cased before it is sent, and socket must be non-null when this is
     * called.
     */
    @Override
    public void joinRoom(String roomId) {
        try {
            JSONObject joinData = new JSONObject();
            joinData.put("channel", roomId.toUpperCase());
            joinData.put("sender", getCurrentUserId());
            Log.d(TAG, "Joining room with data: " + joinData);
            socket.emit("joinRoom", joinData);
        } catch (JSONException e) {
            Log.e(TAG, "Error joining room", e);
        }
    }

    /**
     * Caller entry point: the call id from RuntimeData replaces the Call's own id when one is set.
     * With a live socket the room is joined at once; otherwise connect() leads to EVENT_CONNECT,
     * which joins the channel and sends the push.
     */
    public void makeCall(String friendId, boolean hasVideo) {
        currentCall = new Call(friendId, hasVideo);
        currentCall.setState(Call.CallState.CALLING);
        // The screen that starts the call has given it its id already.
        if (RuntimeData.getInstance().getCurrentCallId() != null) {
            currentCall.setCallId(RuntimeData.getInstance().getCurrentCallId());
        }

        if (socket != null && socket.connected()) {
            joinRoom(currentCall.getCallId());
        } else {
            connect();
        }
    }

    @Override
    public void setSignalMessageCallback(SignalMessageCallback callback) {
        this.signalCallback = callback;
    }

    /**
     * Returns an empty string on CarrierException, so payloads still go out with an empty sender.
     */
    private String getCurrentUserId() {
        try {
            return carrier.getUserId();
        } catch (CarrierException e) {
            Log.e(TAG, "Error getting user ID", e);
            return "";
        }
    }

    private String getCurrentUserName() {
        return RuntimeData.getInstance().getUserName();
    }

    /**
     * Callee side: currentCall is rebuilt from the sender and the offer with no state set. A local
     * audio track is added before the remote description is set and the answer is created, and the
     * answer goes out from onCreateSuccess.
     */
    private void handleOffer(RtcSignal signal, String sender) {
        try {
            if (signal.getType() == Type.OFFER) {
                currentCall = new Call(sender, signal.isHasVideo());
                currentCall.setCallId(signal.getCallId());
                
                // Create peer connection
                PeerConnection pc = createPeerConnection();
                currentCall.setPeerConnection(pc);
                
                // Create audio track
                AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
                pc.addTrack(audioTrack);

                // 设置远程描述
                SessionDescription remoteSdp = new SessionDescription(
                    SessionDescription.Type.OFFER, 
                    signal.getSdp()
                );
                pc.setRemoteDescription(new SimpleSdpObserver(), remoteSdp);
                
                 // 创建应答
                 MediaConstraints answerConstraints = new MediaConstraints();
                 answerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

                 pc.createAnswer(new SdpObserver() {
                     @Override
                     public void onCreateSuccess(SessionDescription sdp) {
                         // 设置本地描述
                         pc.setLocalDescription(new SimpleSdpObserver(), sdp);
                         //send ready callback to server with local sdp.
                         RtcSignal answerSignal = new RtcSignal();
                         // The answer is built and sent without waiting for the local description
                         // to finish being set.
                         answerSignal.setType(Type.ANSWER);
                         answerSignal.setCallId(signal.getCallId());
                         answerSignal.setSdp(sdp.description);
                         try {
                             send(answerSignal, sender);
                         } catch (Exception e) {
                             Log.e(TAG, "Failed to send answer", e);
                         }
                     }

                     @Override
                     public void onCreateFailure(String error) {
                         Log.e(TAG, "Create answer failed: " + error);
                     }

                     @Override
                     public void onSetSuccess() {}

                     @Override
                     public void onSetFailure(String error) {
                         Log.e(TAG, "Set answer failed: " + error);
                     }
                 }, answerConstraints);
            }
        } catch(Exception e) {
            Log.e(TAG, "Error handling offer", e);
        }
    }

    /**
     * All three must match; a null sender or a null call id on the signal never matches.
     */
    private boolean isCurrentCallPeer(RtcSignal signal, String sender) {
        return currentCall != null
                && sender != null && sender.equals(currentCall.getFriendId())
                && signal.getCallId() != null && signal.getCallId().equals(currentCall.getCallId());
    }

    /**
     * An answer that arrives before the peer connection exists is dropped silently.
     */
    private void handleAnswer(RtcSignal signal) {
        if (currentCall != null && currentCall.getPeerConnection() != null) {
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, signal.getSdp());
            currentCall.getPeerConnection().setRemoteDescription(new SimpleSdpObserver(), sdp);
        }
    }

    /**
     * A signal may carry several candidates. Each one falls back to the "sdp" field when
     * "candidate" is null and skips when both are null, and a candidate that arrives before the
     * peer connection exists is logged and dropped, not buffered.
     */
    private void handleCandidate(RtcSignal signal) {
        if (currentCall != null && currentCall.getPeerConnection() != null) {
            try {
                if (signal.getCandidates() != null) {
                    for (IceCandidate candidateData : signal.getCandidates()) {
                        if (candidateData == null) {
                            Log.e(TAG, "Received null ICE candidate");
                            continue;
                        }
                        
                        String sdp = candidateData.getCandidate();
                        if (sdp == null) {
                            sdp = candidateData.getSdp(); // 向后兼容
                        }
                        if (sdp == null) {
                            Log.e(TAG, "ICE candidate has null SDP");
                            continue;
                        }

                        Log.d(TAG, "Adding ICE candidate: " + sdp);
                        String sdpMid = candidateData.getSdpMid();
                        // Example: a candidate with sdpMid null and sdpMLineIndex 0 is added as
                        // mid "0", index 0.
                        if (sdpMid == null) {
                            sdpMid = "0"; // default sdpMid
                        }
                        
                        org.webrtc.IceCandidate candidate = new org.webrtc.IceCandidate(
                            sdpMid,
                            candidateData.getSdpMLineIndex(),
                            sdp
                        );
                        currentCall.getPeerConnection().addIceCandidate(candidate);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling ICE candidate", e);
            }
        } else {
            Log.e(TAG, "Cannot handle candidate - no active call or peer connection");
        }
    }

    /**
     * Used for both REJECT and HANGUP, so the callback always reports REJECT.
     */
    private void handleHangup(String sender) {
        cleanupCall();
        if (signalCallback != null) {
            signalCallback.onEndCall(CallReason.REJECT);
        }
    }

    /**
     * Trace with two servers: errors 1 and 2 on server 0 retry after 2 s and 4 s; error 3 resets
     * the count and moves to server 1. Three more errors there find no next server, so the
     * emergency list is fetched once. After that list is also spent, the method only logs.
     */
    private void handleConnectionError() {
        retryCount++;
        if (retryCount < MAX_RETRY_COUNT) {
            long delay = retryCount * 2000L; // linear backoff: 2s, 4s
            Log.d(TAG, "Retrying connection in " + delay + "ms... Attempt " + retryCount);
            // The retry runs on the main looper and reuses the same socket object; if socket was
            // set to null in the meantime, nothing happens.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (socket != null) {
                    socket.disconnect();
                    socket.connect();
                }
            }, delay);
        } else {
            // Reset before switching, so the next server starts with its own retry budget.
            retryCount = 0;
            if (advanceToNextServer()) {
                Log.w(TAG, "Switching to next Socket.IO server: " + getCurrentSocketIoServer());
                connectToServer(getCurrentSocketIoServer());
                return;
            }

            // If the emergency fetch found nothing, usingEmergencyServers stays false, so the next
            // spent round fetches again.
            if (!usingEmergencyServers) {
                fetchEmergencySocketIoServers();
                return;
            }

            Log.e(TAG, "All Socket.IO servers failed. Connection aborted.");
        }
    }

    /**
     * Loads from config only when the list is empty, so a list set by connect(String) or by the
     * emergency fetch is kept.
     */
    private void ensureSocketIoServers() {
        if (!socketIoServerUrls.isEmpty()) {
            return;
        }
        loadSocketIoServersFromConfig(WebRTCApplication.getConfig());
        if (socketIoServerUrls.isEmpty()) {
            // Both the config and its socketioServers array may be absent; the constant is then
            // the only server.
            socketIoServerUrls.add(SERVER_URL);
        }
    }

    /**
     * The list, the index and the emergency flag are reset even when config is null. Entries that
     * are not objects, or whose trimmed "url" is blank, are skipped.
     */
    private void loadSocketIoServersFromConfig(JSONObject config) {
        socketIoServerUrls.clear();
        usingEmergencyServers = false;
        currentServerIndex = 0;
        if (config == null) {
            return;
        }
        try {
            JSONArray servers = config.optJSONArray("socketioServers");
            if (servers == null) {
                return;
            }
            for (int i = 0; i < servers.length(); i++) {
                JSONObject entry = servers.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String url = entry.optString("url", "").trim();
                if (!url.isEmpty()) {
                    socketIoServerUrls.add(url);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load socketioServers from config", e);
        }
    }

    /**
     * An index past the end wraps to 0; for example, index 2 with a one-entry list returns entry
     * 0.
     */
    private String getCurrentSocketIoServer() {
        if (socketIoServerUrls.isEmpty()) {
            return SERVER_URL;
        }
        if (currentServerIndex >= socketIoServerUrls.size()) {
            currentServerIndex = 0;
        }
        return socketIoServerUrls.get(currentServerIndex);
    }

    /**
     * Moves forward only: with three servers, index 1 becomes 2 and returns true, and index 2
     * returns false without wrapping.
     */
    private boolean advanceToNextServer() {
        if (socketIoServerUrls.isEmpty()) {
            return false;
        }
        if (currentServerIndex + 1 < socketIoServerUrls.size()) {
            currentServerIndex++;
            return true;
        }
        return false;
    }

    /**
     * Uses polling-only for any URL that has already needed the fallback.
     */
    private void connectToServer(String serverUrl) {
        connectToServer(serverUrl, pollingFallbackServers.contains(serverUrl));
    }

    /**
     * The library's own reconnection (3 attempts, 2 s apart, 20 s timeout) runs alongside the
     * retry logic driven by the listeners.
     */
    private void connectToServer(String serverUrl, boolean pollingOnly) {
        try {
            IO.Options options = new IO.Options();
            // forceNew gives each call its own underlying connection instead of a shared, cached
            // one.
            options.forceNew = true;
            options.reconnection = true;
            options.timeout = 20000;
            options.reconnectionDelay = 2000;
            options.reconnectionAttempts = 3;
            options.transports = pollingOnly
                    ? new String[] {"polling"}
                    : new String[] {"websocket", "polling"};

            // off() removes the listeners first, so the old socket's disconnect does not reach the
            // handlers and trigger a retry.
            if (socket != null) {
                socket.off();
                socket.disconnect();
                socket = null;
            }

            socket = IO.socket(serverUrl, options);
            setupSocketListeners();
            socket.connect();
            // Set only after connect() returns without throwing; if it throws, the previous URL
            // stays recorded.
            currentServerUrl = serverUrl;
            usingPollingOnly = pollingOnly;
            Log.d(TAG, "Socket connection initiated to: " + serverUrl);
        } catch (Exception e) {
            Log.e(TAG, "Socket connection error", e);
            handleConnectionError();
        }
    }

    /**
     * True when a ProtocolException appears anywhere in the cause chain of args[0], or when its
     * message contains "websocket error" in any case; a non-Throwable argument or empty args gives
     * false.
     */
    private boolean shouldFallbackToPolling(Object[] args) {
        if (args == null || args.length == 0) {
            return false;
        }
        if (args[0] instanceof Throwable) {
            Throwable throwable = (Throwable) args[0];
            if (hasCause(throwable, ProtocolException.class)) {
                return true;
            }
            String message = throwable.getMessage();
            return message != null && message.toLowerCase().contains("websocket error");
        }
        return false;
    }

    /**
     * The throwable itself is checked first, then each getCause() in turn until null.
     */
    private boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
        Throwable current = throwable;
        while (current != null) {
            if (type.isInstance(current)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * The network fetch runs on a new thread. Once a list is found it replaces the current servers
     * and connectToServer is called from that same thread.
     */
    private void fetchEmergencySocketIoServers() {
        if (fetchingEmergencyConfig) {
            return;
        }
        fetchingEmergencyConfig = true;
        new Thread(() -> {
            List<String> urls = new ArrayList<>();
            for (String configUrl : EMERGENCY_CONFIG_URLS) {
                JSONObject json = fetchJsonFromUrl(configUrl);
                if (json == null) {
                    continue;
                }
                JSONArray servers = json.optJSONArray("socketioServers");
                if (servers == null) {
                    continue;
                }
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject entry = servers.optJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    String url = entry.optString("url", "").trim();
                    if (!url.isEmpty()) {
                        urls.add(url);
                    }
                }
                // Stops at the first config URL that gives any server; a URL that fails or gives
                // none moves on to the next.
                if (!urls.isEmpty()) {
                    break;
                }
            }

            // Cleared before either outcome, so a later handleConnectionError can start another
            // fetch if this one found nothing.
            fetchingEmergencyConfig = false;
            if (urls.isEmpty()) {
                Log.e(TAG, "Emergency config fetch failed or returned empty socketioServers");
                return;
            }

            // usingEmergencyServers set below stops handleConnectionError from fetching again once
            // this list is spent.
            socketIoServerUrls.clear();
            socketIoServerUrls.addAll(urls);
            currentServerIndex = 0;
            usingEmergencyServers = true;
            Log.w(TAG, "Loaded emergency socketioServers: " + socketIoServerUrls);
            connectToServer(getCurrentSocketIoServer());
        }).start();
    }

    /**
     * Returns null on a non-2xx status or on any exception, including a body that is not a JSON
     * object. Connect and read each time out after 8 s, and the connection is released in finally.
     */
    private JSONObject fetchJsonFromUrl(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "Failed to fetch config from " + urlString + " status=" + status);
                return null;
            }
            InputStream input = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            input.close();
            byte[] data = out.toByteArray();
            // The whole body is buffered in 4 KB reads before it is decoded as UTF-8.
            String body = new String(data, "UTF-8");
            return new JSONObject(body);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching JSON from " + urlString, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With no current call this does nothing and the socket stays open. Otherwise BYE is emitted
     * when in the room or queued when not, and cleanupCall then runs either way.
     */
    @Override
    public void disconnect() {
        // A rejected call ends by itself once its reject has gone out.
        if (currentCall != null && currentCall.getState() != Call.CallState.REJECTED) {
            // send bye signal
            RtcSignal byeSignal = new RtcSignal();
            byeSignal.setType(Type.BYE);
            byeSignal.setCallId(currentCall.getCallId());
            byeSignal.setReason("normal");
            try {
                send(byeSignal, currentCall.getFriendId());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send bye signal", e);
            }
            
            cleanupCall();
        }
    }

    /**
     * The payload holds only the sender id; roomId is not sent.
     */
    @Override
    public void leaveRoom(String roomId) {
        try {
            JSONObject leaveData = new JSONObject();
            leaveData.put("sender", getCurrentUserId());
            socket.emit("leaveRoom", leaveData);
        } catch (JSONException e) {
            Log.e(TAG, "Error leaving room", e);
        }
    }

    /**
     * Returns the shared list itself, refilled from config only if it is empty.
     */
    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        if (iceServers.isEmpty()) {
            setupIceServers();
        }
        return iceServers;
    }

    /**
     * The queue is copied and cleared before resending, because send queues again when the room is
     * not joined. For example, in CONNECTED with [online, accept] queued, both end up back in
     * pendingTasks.
     */
    private void handlePendingTasks() {
        if (pendingTasks.isEmpty()) {
            return;
        }

        Log.d(TAG, "Processing pending tasks");
        List<SignalTask> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        
        for (SignalTask task : tasks) {
            try {
                send(task.signal, task.friendId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to process pending task", e);
                // Re-add the task if it failed
                pendingTasks.add(task);
            }
        }
        // This is where a call rejected before joining the room ends: the reject has just been
        // emitted, and cleanupCall drops the call and the socket.
        if (status == ProviderStatus.CONNECTED_TO_ROOM && currentCall != null && currentCall.getState() == Call.CallState.REJECTED) {
            cleanupCall();
        }
    }

    /**
     * Blocks the calling thread for up to 5 s until the offer callback fires. If the callback runs
     * before the wait begins, the wait lasts the full 5 s and the stored result is still used.
     */
    private String createOfferSdp() throws Exception {
        if (currentCall == null) {
            throw new Exception("No active call to create offer");
        }

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        final Object lock = new Object();
        final SessionDescription[] sdpHolder = new SessionDescription[1];
        
        currentCall.getPeerConnection().createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                sdpHolder[0] = sdp;
                currentCall.getPeerConnection().setLocalDescription(
                    new SimpleSdpObserver(), sdp);
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "Failed to create offer: " + error);
                synchronized (lock) {
                    lock.notify();
                }
            }
        }, constraints);

        synchronized (lock) {
            lock.wait(5000);
        }

        // Stays null after a create failure or a timeout, which becomes an exception.
        if (sdpHolder[0] == null) {
            throw new Exception("Failed to create offer SDP");
        }

        return sdpHolder[0].description;
    }

    // WebRTC 相关的初始化和处理方法
    private void initializePeerConnectionFactory() {
        // One EGL context serves both the video encoder and decoder factories; initialize must run
        // before the builder.
        eglBase = EglBase.create();
        
        PeerConnectionFactory.InitializationOptions initOptions =
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // The two true flags are the library's enableIntelVp8Encoder and enableH264HighProfile.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),
                true,
                true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Every peer connection uses max-bundle, Unified Plan, continual ICE gathering, ECDSA keys and
     * DTLS-SRTP, and all transport types are allowed.
     */
    private PeerConnection createPeerConnection() {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = true;
        
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        
        // Reload ICE servers from config if none are present
        if (iceServers.isEmpty()) {
            setupIceServers();
        }
        // Assigned again after the possible reload, so servers loaded just above are used.
        rtcConfig.iceServers = iceServers;

        return peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
            }
            @Override
            public void onIceCandidate(org.webrtc.IceCandidate candidate) {
                Log.d(TAG, "onIceCandidate: " + candidate.toString());
                // Each local candidate is sent at once as a one-element CANDIDATE signal through
                // send, so it is queued when the room is not yet joined.
                if (currentCall != null) {
                    RtcSignal signal = new RtcSignal();
                    signal.setType(Type.CANDIDATE);
                    signal.setCallId(currentCall.getCallId());
                    signal.setHasVideo(currentCall.hasVideo());
                    
                    IceCandidate[] candidatesArray = new IceCandidate[1];
                    IceCandidate iCandidate = new IceCandidate();
                    iCandidate.setSdpMid(candidate.sdpMid);
                    iCandidate.setSdpMLineIndex(candidate.sdpMLineIndex);
                    iCandidate.setCandidate(candidate.sdp);
                    candidatesArray[0] = iCandidate;
                    
                    signal.setCandidates(candidatesArray);
                    try {
                        send(signal, currentCall.getFriendId());
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to send ICE candidate", e);
                    }
                }
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {
                Log.d(TAG, "onSignalingChange: " + state);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                Log.d(TAG, "onIceConnectionChange: " + state);
                // States are mapped only when a callback is set, so with no callback an ICE
                // failure does not clean up the call.
                if (signalCallback != null) {
                    switch (state) {
                        case CONNECTED:
                        case COMPLETED:
                            signalCallback.onIceConnected();
                            break;
                        case DISCONNECTED:
                            signalCallback.onIceDisConnected();
                            break;
                        // A failed ICE connection ends the call locally; no BYE is sent to the
                        // peer.
                        case FAILED:
                            signalCallback.onConnectionError("ICE connection failed");
                            cleanupCall();
                            break;
                    }
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange: " + b);
            }

            @Override
            public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] candidates) {
                Log.d(TAG, "onIceCandidatesRemoved");
            }

            @Override
            public void onAddStream(MediaStream stream) {
                Log.d(TAG, "onAddStream");
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                Log.d(TAG, "onRemoveStream");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "onDataChannel");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                Log.d(TAG, "onAddTrack");
            }
        });
    }

    /**
     * Caller side: a new audio track is added for each offer, and only audio is requested from the
     * peer. The offer is sent once it is created, without waiting for the local description to
     * finish being set.
     */
    private void createAndSendOffer(PeerConnection pc, String friendId, String callId) {
        if (peerConnectionFactory == null) {
            Log.e(TAG, "PeerConnectionFactory not initialized");
            return;
        }

        try {
            // 创建音频轨道并添加到 PeerConnection
            AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
            // These are locals, so the audio fields stay unchanged.
            AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
            audioTrack.setEnabled(true); 
            pc.addTrack(audioTrack);
            
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

            pc.createOffer(new SimpleSdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    pc.setLocalDescription(new SimpleSdpObserver(), sessionDescription);
                    
                    RtcSignal signal = new RtcSignal();
                    signal.setType(Type.OFFER);
                    signal.setCallId(callId);
                    signal.setOptions(new String[]{"audio"});
                    signal.setSdp(sessionDescription.description);
                    signal.setHasVideo(false); // 设置为false，因为我们只发送音频

                    try {
                        send(signal, friendId);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to send offer", e);
                    }
                }
            }, constraints);

        } catch (Exception e) {
            Log.e(TAG, "Error creating offer", e);
        }
    }

    /**
     * A queued signal paired with the peer id it was first sent to; resending uses the same pair.
     */
    private static class SignalTask {
        final String friendId;
        final RtcSignal signal;

        SignalTask(String friendId, RtcSignal signal) {
            this.friendId = friendId;
            this.signal = signal;
        }
    }

    /**
     * No-op observer; subclasses override only the callbacks they use, so any callback left alone
     * is ignored, failures included.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override
        public void onSetSuccess() {}
        @Override
        public void onCreateFailure(String s) {}
        @Override
        public void onSetFailure(String s) {}
    }

    /**
     * Does nothing when no call is active. Otherwise it closes the peer connection, sends "leave"
     * with the call id while still connected, clears the call fields in RuntimeData, notifies
     * MainActivity on the UI thread, and drops the socket so the next send starts a new
     * connection.
     */
    private void cleanupCall() {
        if (currentCall != null) {
            if (currentCall.getPeerConnection() != null) {
                currentCall.getPeerConnection().close();
                currentCall.setPeerConnection(null);
            }
            // Emitted before the socket is disconnected further down; reversing the order would
            // leave nothing to emit on.
            if (socket != null && socket.connected()) {
                socket.emit("leave", currentCall.getCallId());
            }
            currentCall = null;
            RuntimeData.getInstance().setCurrentCallId(null);
            RuntimeData.getInstance().setCacheCallingDestination(null);

            // release resources.
            MainActivity instance = MainActivity.getInstance();
            if (instance != null) {
                instance.runOnUiThread(() -> {
                    instance.onCallEnded();
                });
            }

            // 关闭 socket 连接
            if (socket != null) {
                // pendingTasks is not cleared here, so signals queued before cleanup remain for
                // the next room join.
                socket.disconnect();
                socket = null;
            }
            status = ProviderStatus.DISCONNECTED;
        }
    }

    /**
     * Callee entry point: RINGING makes EVENT_CONNECT queue the accept signal; with a live socket
     * the room is joined at once instead.
     */
    public void answerCall(String callId, String friendId) {
        currentCall = new Call(friendId, false); // 不需要视频
        currentCall.setCallId(callId);
        currentCall.setState(Call.CallState.RINGING);
        
        if (socket != null && socket.connected()) {
            joinRoom(callId);
        } else {
            connect();
        }
    }

    /**
     * Acts only when the id matches the current call. REJECTED stops disconnect from sending BYE
     * and lets handlePendingTasks end the call once the queued reject goes out.
     */
    public void rejectCall(String callId) {
        if (currentCall != null && currentCall.getCallId().equals(callId)) {
            RtcSignal signal = new RtcSignal();
            signal.setType(Type.REJECT);
            signal.setCallId(callId);
            // A callee not in the room yet sends the reject once it is there; the call ends then.
            currentCall.setState(Call.CallState.REJECTED);
            
            try {
                send(signal, currentCall.getFriendId());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send reject signal", e);
            } finally {
                // Already in the room, so the reject was emitted and the call ends now; otherwise
                // it ends after the flush in handlePendingTasks.
                if (status == ProviderStatus.CONNECTED_TO_ROOM) {
                    cleanupCall();
                }
            }
        }
    }

    /**
     * Events, including the peer's "online", are only logged.
     */
    private void handleEvent(RtcSignal signal, String sender) {
        Log.d(TAG, "Received " + signal.getEvent() + " signal from: " + sender);
        // no need to handle.
    }

    /**
     * Tracks are detached and the connection closed here, so cleanupCall finds no peer connection
     * and does not close it a second time; onEndCall then reports NORMAL_HANGUP.
     */
    private void handleBye(RtcSignal signal, String sender) {
        Log.d(TAG, "Received bye signal from: " + sender);
        
        if (currentCall != null && currentCall.getPeerConnection() != null) {
            PeerConnection pc = currentCall.getPeerConnection();
            for (RtpSender rtpSender : pc.getSenders()) {
                pc.removeTrack(rtpSender);
            }
            pc.close();
            currentCall.setPeerConnection(null);
        }
        
        // Clears the call, the RuntimeData fields and the socket, just as a hangup does.
        cleanupCall();

        if (signalCallback != null) {
            signalCallback.onEndCall(CallReason.NORMAL_HANGUP);
        }
    }

    /**
     * Keeps an existing call with the same id; a different or missing call is replaced by a
     * RINGING call, so a later offer passes isCurrentCallPeer.
     */
    public void ensureIncomingCallInitialized(String callId, String friendId, boolean hasVideo) {
        if (currentCall == null || !callId.equals(currentCall.getCallId())) {
            currentCall = new Call(friendId, hasVideo);
            currentCall.setCallId(callId);
            currentCall.setState(Call.CallState.RINGING);
        }
    }

    /**
     * Goes on only if the "options" array contains "audio". It uses the peerConnection field
     * rather than currentCall's connection, stores the audio source and track in fields, and sends
     * the answer only after the local description is set.
     */
    private void handleAcceptMessage(JSONObject data) {
        try {
            Log.d(TAG, "Handling accept message: " + data.toString());
            
            // 检查是否包含音频选项
            JSONArray options = data.optJSONArray("options");
            boolean hasAudio = false;
            
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    String option = options.getString(i);
                    if ("audio".equals(option)) {
                        hasAudio = true;
                        break;
                    }
                }
            }

            // A missing or audio-less options array ends processing here, before any track or
            // answer is created.
            if (!hasAudio) {
                Log.e(TAG, "Accept message missing audio option");
                return;
            }

            // 只添加音频轨道
            MediaConstraints audioConstraints = new MediaConstraints();
            // These goog-prefixed keys ask the audio source for echo cancellation, gain control,
            // noise suppression and a high-pass filter.
            audioConstraints.mandatory.add(new KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new KeyValuePair("googHighpassFilter", "true"));
            
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
            audioTrack.setEnabled(true);
            peerConnection.addTrack(audioTrack);
            Log.d(TAG, "Audio track added to peer connection");

            // 创建并发送answer
            MediaConstraints answerConstraints = new MediaConstraints();
            answerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

            // The answer is requested with audio reception only, the same constraint handleOffer
            // uses.
            peerConnection.createAnswer(new SimpleSdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    Log.d(TAG, "Answer created successfully");
                    peerConnection.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "Local description set successfully");
                            // Sent only from the set-success callback, so a failed
                            // setLocalDescription sends nothing.
                            sendAnswer(sessionDescription);
                        }

                        @Override
                        public void onSetFailure(String error) {
                            Log.e(TAG, "Failed to set local description: " + error);
                        }
                    }, sessionDescription);
                }

                @Override
                public void onCreateFailure(String error) {
                    Log.e(TAG, "Failed to create answer: " + error);
                }
            }, answerConstraints);

        } catch (Exception e) {
            Log.e(TAG, "Error handling accept message", e);
        }
    }

    /**
     * Takes the call id and the peer from currentCall; if the call has already ended, the
     * exception is logged and nothing is sent.
     */
    private void sendAnswer(SessionDescription answer) {
        try {
            RtcSignal answerSignal = new RtcSignal();
            answerSignal.setType(Type.ANSWER);
            answerSignal.setSdp(answer.description);
            answerSignal.setCallId(currentCall.getCallId());
            answerSignal.setHasVideo(false);
            answerSignal.setOptions(new String[]{"audio"});
            
            send(answerSignal, currentCall.getFriendId());
            Log.d(TAG, "Answer sent successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error sending answer", e);
        }
    }

}
