/*
 * Bridges the Carrier peer-to-peer client to React Native JavaScript. Promise-returning methods
 * let JS set up the shared CarrierClient, read its own identity, manage friends, send text and
 * packed files, and push profile data. The module also registers itself as the CarrierHandler, so
 * network callbacks are turned into DeviceEventEmitter events. Most sending methods first check
 * the isInitialized flag that initialize sets, so initialize must run first. Incoming friend
 * messages are tried first as packed files, which are saved to the cache directory; otherwise they
 * are parsed as text envelopes, where group prefixes carry JSON naming the group and the original
 * sender. Profile updates that include wallets also rewrite the matching ContactWallet held by the
 * RuntimeData singleton.
 */
package chat.beagle.carrier;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import chat.beagle.model.ContactWallet;
import chat.beagle.model.RuntimeData;
import chat.beagle.util.CarrierFileHelper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.CarrierHandler;
import org.elastos.carrier.ConnectionStatus;
import org.elastos.carrier.FriendInfo;
import org.elastos.carrier.FriendInviteResponseHandler;
import org.elastos.carrier.FriendMessageReceiptHandler;
import org.elastos.carrier.Group;
import org.elastos.carrier.PresenceStatus;
import org.elastos.carrier.ReceiptState;
import org.elastos.carrier.UserInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one React context. Its only mutable state is the carrierClient and
 * isInitialized fields, and initialize is the only method that assigns either of them.
 */
public class CarrierModule extends ReactContextBaseJavaModule implements CarrierHandler {
    private static final String TAG = "CarrierModule";
    /**
     * This prefix is accepted by extractEnvelopePayload for direct messages. parseIncomingMessage
     * still returns such messages unchanged, because only the group prefixes lead to JSON parsing.
     */
    private static final String DIRECT_MESSAGE_PREFIX = "BGS1";
    /**
     * The payload after any of these prefixes is parsed as a group JSON document. The prefix is
     * upper-cased before the membership test, so a lowercase cgp1 matches as well.
     */
    private static final Set<String> GROUP_MESSAGE_PREFIXES = new HashSet<>(
            Arrays.asList("CGP1", "CGR1", "CGS1")
    );
    /**
     * Accepted value of the optional source field in a group envelope, compared ignoring case. An
     * absent or empty source is accepted too; any other value turns the message back into plain
     * text.
     */
    private static final String CARRIER_GROUP_SERVICE_SOURCE = "carrier_group_service";
    
    /**
     * Shared client obtained from CarrierClient.getInstance. It stays null until initialize
     * reaches that call. The profile setters test this field rather than isInitialized.
     */
    private CarrierClient carrierClient;
    private final ReactApplicationContext reactContext;
    /**
     * Guards against a repeat initialize and gates most ReactMethods. Nothing sets it back to
     * false, so once initialize succeeds the module stays initialized for the rest of its life.
     */
    private boolean isInitialized = false;
    
    public CarrierModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    
    @Override
    public String getName() {
        // JS finds the module under this name, so NativeModules.CarrierModule depends on TAG;
        // changing TAG renames the module on the JS side.
        return TAG;
    }
    
    @ReactMethod
    public void initialize(Promise promise) {
        try {
            // A second call resolves true before reaching the registration calls below. The
            // handler and the invite-response callback are therefore registered at most once per
            // successful initialize.
            if (isInitialized) {
                Log.d(TAG, "Carrier already initialized");
                promise.resolve(true);
                return;
            }
            
            Log.d(TAG, "Initializing Carrier client");
            
            carrierClient = CarrierClient.getInstance(getReactApplicationContext());
            // Registering this module is what routes Carrier callbacks such as onConnection and
            // onFriendMessage into sendEvent and on to JS.
            carrierClient.addCarrierHandler(this);
            
            setFriendInviteResponseHandler();
            
            // The flag is set only after both registrations have returned. If either one throws,
            // the flag stays false and a later initialize call retries the whole sequence.
            isInitialized = true;
            Log.d(TAG, "Carrier client initialized successfully");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Carrier: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_INIT", "Failed to initialize Carrier: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getUserId(Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Getting user ID");
            // The client can exist while its Carrier instance is still null, so this case is
            // checked separately and rejects with its own message.
            Carrier carrier = carrierClient.getCarrier();
            if (carrier != null) {
                String userId = carrier.getUserId();
                Log.d(TAG, "User ID: " + userId);
                promise.resolve(userId);
            } else {
                Log.e(TAG, "Carrier instance is null");
                promise.reject("ERR_CARRIER_USER_ID", "Carrier instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get user ID: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_USER_ID", "Failed to get user ID: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getUserAddress(Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Getting user address");
            Carrier carrier = carrierClient.getCarrier();
            if (carrier != null) {
                // The address returned here differs from the id returned by getUserId; it is the
                // value a peer would pass to addFriend.
                String address = carrier.getAddress();
                Log.d(TAG, "User address: " + address);
                promise.resolve(address);
            } else {
                Log.e(TAG, "Carrier instance is null");
                promise.reject("ERR_CARRIER_USER_ADDRESS", "Carrier instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get user address: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_USER_ADDRESS", "Failed to get user address: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void addFriend(String userId, String name, String hello, Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Adding friend with user ID: " + userId+","+name+","+hello);
            // Delegates to CarrierClient. Resolving true only means the call returned without
            // throwing, not that the peer has accepted the request.
            carrierClient.addFriend(userId, name, hello);
            Log.d(TAG, "Friend added successfully");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error adding friend: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_ADD_FRIEND", "Failed to add friend: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void sendFriendMessage(String friendId, String message, Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Sending message to friend: " + friendId);
            // Text goes out through CarrierClient.sendMessageByInvite. sendFile, by contrast,
            // calls sendFriendMessage on the Carrier instance directly.
            carrierClient.sendMessageByInvite(friendId, message);
            Log.d(TAG, "Message sent successfully");
            
            // 发送成功后，返回一个成功状态
            WritableMap response = Arguments.createMap();
            response.putString("status", "online"); // 模拟在线状态
            promise.resolve(response);
        } catch (Exception e) {
            Log.e(TAG, "Error sending message: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_SEND_MESSAGE", "Failed to send message: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void sendFile(String friendId, String filePath, Promise promise) {
        try {
            if (!isInitialized) {
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }

            // filePath must be a plain filesystem path that java.io.File can open; a missing file
            // rejects before any bytes are read.
            File file = new File(filePath);
            if (!file.exists()) {
                promise.reject("ERR_FILE_NOT_FOUND", "File not found: " + filePath);
                return;
            }

            // Read file
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A file of exactly that size passes,
            // and one byte more is rejected.
            if (data.length > 5 * 1024 * 1024) {
                 promise.reject("ERR_FILE_TOO_LARGE", "File too large (max 5MB)");
                 return;
            }

            // Pack (Wrap)
            byte[] packed = CarrierFileHelper.packFilePayload(file.getName(), data);
            // A null result is the helper's failure signal. The payload is labelled with the bare
            // file name from getName, not the full path.
            if (packed == null) {
                promise.reject("ERR_PACKING_FAILED", "Failed to pack file payload");
                return;
            }

            // Send via Carrier
            carrierClient.getCarrier().sendFriendMessage(friendId, packed, new FriendMessageReceiptHandler() {
                @Override
                public void onReceipt(long messageId, ReceiptState state) {
                     Log.d(TAG, "File sent status: " + state);
                }
            });
            
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "Error sending file", e);
            promise.reject("ERR_SEND_FILE", e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getConnectionStatus(Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            // 直接返回连接状态，而不是使用异步回调
            if (carrierClient.getCarrier() != null && carrierClient.getCarrier().isReady()) {
                promise.resolve("connected");
            } else {
                promise.resolve("disconnected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get connection status: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_CONNECTION_STATUS", "Failed to get connection status: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void isConnected(Promise promise) {
        try {
            // Both an uninitialized module and any exception below resolve false, so callers of
            // isConnected never see a rejection.
            if (!isInitialized) {
                promise.resolve(false);
                return;
            }
            
            // 检查Carrier是否已连接
            boolean connected = carrierClient.getCarrier() != null && carrierClient.getCarrier().isReady();
            promise.resolve(connected);
        } catch (Exception e) {
            Log.e(TAG, "Error checking connection status: " + e.getMessage(), e);
            promise.resolve(false);
        }
    }
    
    // 添加事件监听器支持
    @ReactMethod
    public void addListener(String eventName) {
        // 用于事件系统
        Log.d(TAG, "Event listener added for: " + eventName);
    }
    
    /**
     * Like addListener, this only logs. sendEvent emits without checking any listener count.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        // 用于事件系统
        Log.d(TAG, "Removed " + count + " event listeners");
    }
    
    // 发送事件到JS层
    private void sendEvent(String eventName, Object params) {
        // Events raised before the JS runtime is active, or after it has been torn down, are
        // dropped rather than queued.
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
    
    @Override
    public void onConnection(Carrier carrier, ConnectionStatus status) {
        Log.d(TAG, "Carrier connection status changed: " + status);
        WritableMap params = Arguments.createMap();
        // status.name() sends the enum constant's name, for example CONNECTED, as a plain string.
        params.putString("status", status.name());
        sendEvent("connectionStatusChanged", params);
    }
    
    @Override
    public void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello) {
        Log.d(TAG, "Friend request from: " + userId);
        WritableMap params = Arguments.createMap();
        params.putString("userId", userId);
        params.putString("hello", hello);
        // The payload carries userId, hello and name. Nothing is accepted here; JS must call
        // acceptFriend with the same userId.
        params.putString("name", info.getName());
        sendEvent("onFriendRequest", params);
    }
    
    @Override
    public void onFriendAdded(Carrier carrier, FriendInfo info) {
        Log.d(TAG, "Friend added: " + info.getUserId());
        WritableMap params = Arguments.createMap();
        // Sent once Carrier reports the friendship as established, whether it was started by
        // addFriend or by acceptFriend.
        params.putString("userId", info.getUserId());
        params.putString("name", info.getName());
        sendEvent("onFriendAdded", params);
    }
    
    @Override
    public void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean isOffline) {
        Log.d(TAG, "Message from friend: " + from);
        // Every incoming message is first offered to CarrierFileHelper.unpackPayload. A non-null
        // result means the bytes were a packed file, and the text handling below is skipped.
        CarrierFileHelper.FileObject fileObject = CarrierFileHelper.unpackPayload(message);
        if (fileObject != null) {
            Log.i(TAG, "Received offline file: " + fileObject.filename);
            
            // Save to cache
            try {
                // Received files go to the app cache directory, so the system may delete them
                // later; JS should copy them elsewhere if they must persist.
                File destDir = reactContext.getCacheDir();
                // Keep only the last path segment so the file stays inside the cache dir
                File destFile = new File(destDir, new File(fileObject.filename).getName());
                FileOutputStream fos = new FileOutputStream(destFile);
                fos.write(fileObject.data);
                fos.close();
                
                WritableMap params = Arguments.createMap();
                params.putString("from", from);
                // filename reports the name the sender supplied. path points to the file actually
                // written, which keeps only the last segment of that name.
                params.putString("filename", fileObject.filename);
                params.putString("path", destFile.getAbsolutePath());
                params.putString("contentType", fileObject.contentType);
                // Timestamps cross the bridge as doubles holding epoch milliseconds, because
                // WritableMap has no long type.
                params.putDouble("timestamp", timestamp.getTime());
                params.putBoolean("isOffline", isOffline);
                sendEvent("onFileReceived", params);
                
            } catch (IOException e) {
                // If the write fails, no event is sent and the method still returns. The bytes are
                // therefore never treated as a text message.
                Log.e(TAG, "Failed to save received file", e);
            }
            return;
        }

        // Decoded with the platform default charset, which is UTF-8 on Android.
        String messageStr = new String(message);
        Log.d(TAG, "Raw friend message payload: " + messageStr);
        // For plain text, parsedMessage.from is the Carrier sender. For a recognised group
        // envelope it becomes the origin user id, which is why carrierFrom is also sent with the
        // raw sender.
        ParsedIncomingMessage parsedMessage = parseIncomingMessage(messageStr, from);
        if (parsedMessage.isGroupMessage) {
            Log.i(TAG, "Parsed group message from CarrierGroup: carrierFrom=" + from
                    + ", originUserId=" + parsedMessage.originUserId
                    + ", groupAddress=" + parsedMessage.groupAddress
                    + ", text=" + parsedMessage.message);
        }
        WritableMap params = Arguments.createMap();
        params.putString("from", parsedMessage.from);
        params.putString("message", parsedMessage.message);
        params.putString("carrierFrom", from);
        params.putDouble("timestamp", timestamp.getTime());
        params.putBoolean("isOffline", isOffline);
        // Group keys appear only for recognised group envelopes, so JS can tell group messages
        // apart by the isGroupMessage flag.
        if (parsedMessage.isGroupMessage) {
            params.putBoolean("isGroupMessage", true);
            params.putString("groupAddress", parsedMessage.groupAddress);
            params.putString("groupUserId", parsedMessage.groupUserId);
            params.putString("groupNickname", parsedMessage.groupNickname);
            params.putString("originUserId", parsedMessage.originUserId);
            params.putString("originNickname", parsedMessage.originNickname);
            params.putString("originName", parsedMessage.originName);
            // Both avatar keys are left out when no avatar was found. When one exists, the same
            // value is written under originAvatar and under avatar.
            if (!parsedMessage.originAvatar.isEmpty()) {
                params.putString("originAvatar", parsedMessage.originAvatar);
                params.putString("avatar", parsedMessage.originAvatar);
            }
        }
        sendEvent("onFriendMessage", params);
    }
    
    @Override
    public void onReady(Carrier carrier) {
        Log.d(TAG, "Carrier is ready");
        // Emitted with null params, so JS listeners receive no payload.
        sendEvent("onReady", null);
    }
    
    // 添加其他CarrierHandler的回调方法
    @Override
    public void onIdle(Carrier carrier) {
        // 不需要特殊处理
    }
    
    /**
     * The callbacks from here to onPeerListChanged are empty. Friend presence, removals, info
     * changes and Group API events produce no JS event, so JS must use getFriends or
     * getFriendConnectionStatus to learn friend state.
     */
    @Override
    public void onSelfInfoChanged(Carrier carrier, UserInfo userInfo) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriends(Carrier carrier, List<FriendInfo> friends) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriendPresence(Carrier carrier, String userId, PresenceStatus status) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriendRemoved(Carrier carrier, String userId) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriendConnection(Carrier carrier, String userId, ConnectionStatus status) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriendInfoChanged(Carrier carrier, String userId, FriendInfo info) {
        // 不需要特殊处理
    }
    
    @Override
    public void onFriendInviteRequest(Carrier carrier, String userId, String hello) {
        // 不需要特殊处理
    }
    
    @Override
    public void onGroupInvite(Carrier carrier, String from, byte[] cookie) {
        // 不需要特殊处理
    }
    
    @Override
    public void onGroupConnected(Group group) {
        // 不需要特殊处理
    }
    
    /**
     * Messages delivered through Carrier's Group API are ignored here. Group traffic that this
     * module handles arrives as friend messages carrying a CGP1, CGR1 or CGS1 envelope and is
     * parsed in parseIncomingMessage.
     */
    @Override
    public void onGroupMessage(Group group, String from, byte[] message) {
        // 不需要特殊处理
    }
    
    @Override
    public void onGroupTitle(Group group, String from, String title) {
        // 不需要特殊处理
    }
    
    @Override
    public void onPeerName(Group group, String peerId, String name) {
        // 不需要特殊处理
    }
    
    @Override
    public void onPeerListChanged(Group group) {
        // 不需要特殊处理
    }
    
    /**
     * Called from initialize only. The from, reason and data fields are forwarded as received, and
     * status as an integer, in the onFriendInviteResponse event.
     */
    private void setFriendInviteResponseHandler() {
        carrierClient.setFriendInviteResponseHandler(new FriendInviteResponseHandler() {
            @Override
            public void onReceived(String from, int status, String reason, String data) {
                WritableMap params = Arguments.createMap();
                params.putString("from", from);
                params.putInt("status", status);
                params.putString("reason", reason);
                params.putString("data", data);
                sendEvent("onFriendInviteResponse", params);
            }
        });
    }
    
    /**
     * 转发消息事件到JS层
     */
    @ReactMethod
    public void onFriendMessage(String friendId, String message) {
        // This method shares its name with the CarrierHandler callback but is callable from JS
        // with text that is already decoded. The text goes through the same parseIncomingMessage
        // path and is re-emitted as onFriendMessage.
        Log.d(TAG, "Message received from " + friendId + ": " + message);
        
        try {
            ParsedIncomingMessage parsedMessage = parseIncomingMessage(message, friendId);
            if (parsedMessage.isGroupMessage) {
                Log.i(TAG, "Parsed bridged group message: carrierFrom=" + friendId
                        + ", originUserId=" + parsedMessage.originUserId
                        + ", groupAddress=" + parsedMessage.groupAddress
                        + ", text=" + parsedMessage.message);
            }
            WritableMap params = Arguments.createMap();
            // friendId and from carry the same value, so listeners reading either key work. For
            // group envelopes both hold the origin user, not the Carrier sender.
            params.putString("friendId", parsedMessage.from);
            params.putString("from", parsedMessage.from);
            params.putString("carrierFrom", friendId);
            params.putString("message", parsedMessage.message);
            // No sender timestamp is available on this path, so the event uses the current
            // wall-clock time, and isOffline is not included.
            params.putDouble("timestamp", System.currentTimeMillis());
            if (parsedMessage.isGroupMessage) {
                params.putBoolean("isGroupMessage", true);
                params.putString("groupAddress", parsedMessage.groupAddress);
                params.putString("groupUserId", parsedMessage.groupUserId);
                params.putString("groupNickname", parsedMessage.groupNickname);
                params.putString("originUserId", parsedMessage.originUserId);
                params.putString("originNickname", parsedMessage.originNickname);
                params.putString("originName", parsedMessage.originName);
                if (!parsedMessage.originAvatar.isEmpty()) {
                    params.putString("originAvatar", parsedMessage.originAvatar);
                    params.putString("avatar", parsedMessage.originAvatar);
                }
            }
            sendEvent("onFriendMessage", params);
        } catch (Exception e) {
            Log.e(TAG, "Error forwarding message", e);
        }
    }

    /**
     * The result starts as a plain message built from the raw text. Fields are overwritten only
     * after every group check passes, so each early return still yields a complete non-group
     * result. Example: CGS1 with a JSON payload holding chat_type group, group.address g1 and
     * origin.userid u1 gives from u1 and groupAddress g1, while carrierFrom stays the real sender.
     */
    private ParsedIncomingMessage parseIncomingMessage(String rawMessage, String fromCarrierUserId) {
        ParsedIncomingMessage parsed = new ParsedIncomingMessage();
        parsed.from = fromCarrierUserId;
        parsed.message = rawMessage;

        EnvelopePayload envelope = extractEnvelopePayload(rawMessage);
        if (envelope == null) {
            return parsed;
        }
        // Only group envelopes carry the nested group payload; a BGS1 envelope stays a plain message.
        if (!GROUP_MESSAGE_PREFIXES.contains(envelope.prefix)) {
            return parsed;
        }

        try {
            JSONObject json = new JSONObject(envelope.payload);
            Log.d(TAG, "Detected group envelope json: " + json);
            // chat_type is preferred. chattype is read only when chat_type is missing, and an
            // empty result fails the check below.
            String chatType = json.optString("chat_type", json.optString("chattype", ""));
            String source = json.optString("source", "");
            JSONObject group = json.optJSONObject("group");
            JSONObject origin = json.optJSONObject("origin");

            // All three conditions are required: chat_type must equal group ignoring case, and
            // both group and origin must be JSON objects.
            if (!"group".equalsIgnoreCase(chatType) || group == null || origin == null) {
                return parsed;
            }

            // A non-empty source other than carrier_group_service makes the envelope fall back to
            // plain text, even when everything else matches.
            if (!source.isEmpty() && !CARRIER_GROUP_SERVICE_SOURCE.equalsIgnoreCase(source)) {
                return parsed;
            }

            // group.address becomes groupAddress, and group.userid (or userId) becomes
            // groupUserId. At least one of the two must be non-empty.
            String legacyGroupId = group.optString("address", "");
            String groupId = group.optString("userid", group.optString("userId", ""));
            // The origin id is taken from userid, then userId, then friendid. For example, origin
            // {friendid: abc} gives originUserId abc.
            String originUserId = origin.optString("userid", origin.optString("userId", origin.optString("friendid", "")));
            if (originUserId.isEmpty() || (legacyGroupId.isEmpty() && groupId.isEmpty())) {
                return parsed;
            }

            // Both group ids are recorded in RuntimeData before the text is extracted, so other
            // code can recognise either one as a group chat id.
            if (!legacyGroupId.isEmpty()) {
                RuntimeData.getInstance().markKnownGroupChatId(legacyGroupId);
            }
            if (!groupId.isEmpty()) {
                RuntimeData.getInstance().markKnownGroupChatId(groupId);
            }

            // Text is taken from message.text, then top-level text, then render.plain. If all are
            // empty, the whole raw envelope string, prefix included, becomes the text.
            JSONObject messageObject = json.optJSONObject("message");
            JSONObject renderObject = json.optJSONObject("render");
            String text = "";
            if (messageObject != null) {
                text = messageObject.optString("text", "");
            }
            if (text.isEmpty()) {
                text = json.optString("text", "");
            }
            if (text.isEmpty() && renderObject != null) {
                text = renderObject.optString("plain", "");
            }
            if (text.isEmpty()) {
                text = rawMessage;
            }

            JSONObject userInfo = origin.optJSONObject("user_info");
            JSONObject friendInfo = origin.optJSONObject("friend_info");
            String originNickname = origin.optString("nickname", "");
            // The display name is the first non-blank of friend_info.label, user_info.name, the
            // origin nickname, and a generated name. For example, with only userid abcdefghij the
            // name is CarrierUser-abcdefgh.
            String originName = firstNonEmpty(
                    friendInfo != null ? friendInfo.optString("label", "") : "",
                    userInfo != null ? userInfo.optString("name", "") : "",
                    originNickname,
                    buildFallbackName(originUserId)
            );
            // The avatar takes user_info.gender first and user_info.avatar only when gender is
            // blank. Without a user_info object it stays empty.
            String originAvatar = userInfo != null
                    ? firstNonEmpty(
                    userInfo.optString("gender", ""),
                    userInfo.optString("avatar", "")
            ) : "";

            parsed.isGroupMessage = true;
            parsed.from = originUserId;
            parsed.message = text;
            parsed.groupAddress = legacyGroupId;
            parsed.groupUserId = groupId;
            // The group nickname defaults to an empty string, so the event always carries the
            // groupNickname key for group messages.
            parsed.groupNickname = group.optString("nickname", "");
            parsed.originUserId = originUserId;
            parsed.originNickname = originNickname;
            parsed.originName = originName;
            parsed.originAvatar = originAvatar;
            return parsed;
        } catch (JSONException e) {
            // A malformed JSON payload logs a warning and returns the plain-message result built
            // at the top of the method.
            Log.w(TAG, "Failed to parse group envelope, falling back to plain message: " + e.getMessage());
        }

        return parsed;
    }

    private EnvelopePayload extractEnvelopePayload(String rawMessage) {
        if (rawMessage == null) {
            return null;
        }

        // The envelope format is a prefix, a space, then the payload. For example, an input of
        // space cgs1 space {"a":1} trims to prefix CGS1 and payload {"a":1}.
        String trimmed = rawMessage.trim();
        int spaceIndex = trimmed.indexOf(' ');
        // After trimming, a space cannot sit at index 0, so this mainly catches -1, which means
        // there is no space at all. A single word is never an envelope.
        if (spaceIndex <= 0) {
            return null;
        }

        // Upper-casing lets the lookup against the prefix set ignore case. Any other first word
        // returns null and leaves the message as plain text.
        String prefix = trimmed.substring(0, spaceIndex).trim().toUpperCase();
        if (!GROUP_MESSAGE_PREFIXES.contains(prefix) && !DIRECT_MESSAGE_PREFIX.equals(prefix)) {
            return null;
        }

        String payload = trimmed.substring(spaceIndex + 1).trim();
        // A prefix followed only by whitespace has no payload and is treated as plain text.
        if (payload.isEmpty()) {
            return null;
        }
        return new EnvelopePayload(prefix, payload);
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed. For example, an empty
     * string, then a padded Bob, then x gives Bob. When every argument is blank the result is an
     * empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Keeps at most the first eight characters of the id. A five-character id abcde gives
     * CarrierUser-abcde, and a null or empty id gives CarrierUser.
     */
    private static String buildFallbackName(String userId) {
        if (userId == null || userId.isEmpty()) {
            return "CarrierUser";
        }
        return "CarrierUser-" + userId.substring(0, Math.min(8, userId.length()));
    }

    /**
     * Holds the upper-cased prefix and the trimmed payload that extractEnvelopePayload splits out;
     * it is built only when both are present.
     */
    private static class EnvelopePayload {
        final String prefix;
        final String payload;

        EnvelopePayload(String prefix, String payload) {
            this.prefix = prefix;
            this.payload = payload;
        }
    }

    /**
     * Mutable result of parseIncomingMessage. Every string starts empty and is replaced only by
     * non-null values, so callers can use isEmpty on fields such as originAvatar without a null
     * check.
     */
    private static class ParsedIncomingMessage {
        String from = "";
        String message = "";
        boolean isGroupMessage = false;
        String groupAddress = "";
        String groupUserId = "";
        String groupNickname = "";
        String originUserId = "";
        String originNickname = "";
        String originName = "";
        String originAvatar = "";
    }

    @ReactMethod
    public void setEnsNameForCarrier(String ensName, Promise promise) {
        // This checks carrierClient rather than isInitialized. It therefore proceeds after an
        // initialize that assigned the client but failed later during registration. Otherwise it
        // rejects with E_CARRIER_NOT_INIT, not the ERR_ code that other methods use.
        if (this.carrierClient == null) {
            Log.w(TAG, "setEnsNameForCarrier called but carrierClient is null");
            promise.reject("E_CARRIER_NOT_INIT", "CarrierClient not initialized.");
            return;
        }

        try {
            Log.i(TAG, "Setting ENS name for Carrier via JS: " + ensName);
            // Call carrierClient's setEnsName method directly
            this.carrierClient.setEnsName(ensName);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set ENS name for Carrier: " + e.getMessage());
            promise.reject("E_SET_ENS_FAILED", "Failed to set ENS name for Carrier: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void setProfileInfo(String ensName, String avatarId, Promise promise) {
        // The same carrierClient guard applies as in setEnsNameForCarrier. Both values go to
        // CarrierClient in one call.
        if (this.carrierClient == null) {
            Log.w(TAG, "setProfileInfo called but carrierClient is null");
            promise.reject("E_CARRIER_NOT_INIT", "CarrierClient not initialized.");
            return;
        }

        try {
            Log.i(TAG, "Setting profile info for Carrier via JS - ENS: " + ensName + ", Avatar: " + avatarId);
            // Call carrierClient's setProfileInfo method directly
            this.carrierClient.setProfileInfo(ensName, avatarId);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set profile info for Carrier: " + e.getMessage());
            promise.reject("E_SET_PROFILE_FAILED", "Failed to set profile info for Carrier: " + e.getMessage(), e);
        }
    }



    /**
     * Pushes the full profile to Carrier first, then, only when wallets are given, mirrors them
     * into a ContactWallet. Any exception in either step rejects the promise, including one
     * rethrown by updateContactWalletAddresses, even if the Carrier update has already been
     * applied.
     */
    @ReactMethod
    public void setProfileInfoWithWallets(String ensName, String avatarId, String displayName, 
                                         ReadableArray wallets, String description, String region,
                                         String contactId, Promise promise) {
        if (this.carrierClient == null) {
            Log.w(TAG, "setProfileInfoWithWallets called but carrierClient is null");
            promise.reject("E_CARRIER_NOT_INIT", "CarrierClient not initialized.");
            return;
        }

        try {
            Log.i(TAG, "🚀 Enhanced setProfileInfo called:");
            Log.i(TAG, "  - ENS: " + ensName);
            Log.i(TAG, "  - Avatar: " + avatarId);
            Log.i(TAG, "  - Display: " + displayName);
            Log.i(TAG, "  - Wallets: " + (wallets != null ? wallets.size() : 0));
            Log.i(TAG, "  - Description: " + description);
            Log.i(TAG, "  - Region: " + region);
            Log.i(TAG, "  - Contact: " + (contactId != null ? contactId : "self"));

            // Format wallet addresses for Carrier 'email' field
            // Preferred wallet goes first, followed by other wallets
            String formattedEmail = null;
            // With no wallets, formattedEmail stays null, so setProfileInfoComplete receives null
            // rather than an empty string.
            if (wallets != null && wallets.size() > 0) {
                formattedEmail = formatWalletAddressesForCarrier(wallets);
                Log.d(TAG, "📝 Formatted wallet addresses: " + formattedEmail);
            }

            // Call enhanced Carrier setProfileInfo with formatted data
            this.carrierClient.setProfileInfoComplete(ensName, avatarId, displayName, formattedEmail, description, region);
            Log.d(TAG, "✅ Carrier profile updated with complete info");
            
            // Update ContactWallet with wallet addresses if wallets are provided
            if (wallets != null && wallets.size() > 0) {
                // A null contactId means the caller's own profile, so the current Carrier user id
                // is used instead. That id can still be null when the Carrier is unavailable,
                // which only skips the wallet store.
                String targetContactId = contactId != null ? contactId : getCurrentUserId();
                if (targetContactId != null) {
                    updateContactWalletAddresses(targetContactId, ensName, avatarId, wallets);
                    Log.d(TAG, "✅ ContactWallet updated with " + wallets.size() + " wallet addresses");
                } else {
                    Log.w(TAG, "⚠️ No contact ID available for wallet address storage");
                }
            } else {
                Log.d(TAG, "ℹ️ No wallet addresses provided - skipping ContactWallet update");
            }

            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to set enhanced profile info: " + e.getMessage(), e);
            promise.reject("E_SET_PROFILE_ENHANCED_FAILED", "Failed to set enhanced profile info: " + e.getMessage(), e);
        }
    }
    
    /**
     * Format wallet addresses for Carrier 'email' field
     * Preferred wallet goes first, followed by other wallets
     */
    private String formatWalletAddressesForCarrier(ReadableArray wallets) {
        // Two passes over the array keep the input order within each group. For example, A, then B
        // marked preferred, then C yields B, A, C. Entries without an address are skipped, and the
        // SOL default network only appears in log lines.
        try {
            StringBuilder formatted = new StringBuilder();
            StringBuilder preferredWallets = new StringBuilder();
            
            // Collect preferred wallets
            for (int i = 0; i < wallets.size(); i++) {
                ReadableMap wallet = wallets.getMap(i);
                String network = wallet.hasKey("network") ? wallet.getString("network") : "SOL";
                String address = wallet.hasKey("address") ? wallet.getString("address") : "";
                boolean isPreferred = wallet.hasKey("isPreferred") && wallet.getBoolean("isPreferred");
                
                if (!address.isEmpty() && isPreferred) {
                    if (preferredWallets.length() > 0) {
                        preferredWallets.append(", ");
                    }
                    preferredWallets.append(address);
                    Log.d(TAG, "🌟 Added preferred wallet: " + network + " -> " + address);
                }
            }
            
            // Collect other wallets
            StringBuilder otherWallets = new StringBuilder();
            for (int i = 0; i < wallets.size(); i++) {
                ReadableMap wallet = wallets.getMap(i);
                String network = wallet.hasKey("network") ? wallet.getString("network") : "SOL";
                String address = wallet.hasKey("address") ? wallet.getString("address") : "";
                boolean isPreferred = wallet.hasKey("isPreferred") && wallet.getBoolean("isPreferred");
                
                if (!address.isEmpty() && !isPreferred) {
                    if (otherWallets.length() > 0) {
                        otherWallets.append(", ");
                    }
                    otherWallets.append(address);
                    Log.d(TAG, "💼 Added other wallet: " + network + " -> " + address);
                }
            }
            
            // Build final email string: preferred first, then others
            if (preferredWallets.length() > 0) {
                formatted.append(preferredWallets);
            }
            
            if (otherWallets.length() > 0) {
                if (formatted.length() > 0) {
                    formatted.append(", ");
                }
                formatted.append(otherWallets);
            }
            
            String result = formatted.toString();
            Log.d(TAG, "📧 Carrier email field (wallets): " + result);
            return result;
            
        } catch (Exception e) {
            // Any exception here returns an empty string instead of throwing, so the Carrier
            // profile update continues with an empty wallet field.
            Log.e(TAG, "❌ Error formatting wallet addresses: " + e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * 获取当前 Carrier 用户ID
     */
    private String getCurrentUserId() {
        // Returns null instead of throwing when the client, the Carrier instance or getUserId is
        // unavailable or fails.
        try {
            if (carrierClient != null) {
                Carrier carrier = carrierClient.getCarrier();
                if (carrier != null) {
                    return carrier.getUserId();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting current user ID: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Update ContactWallet with wallet addresses
     */
    private void updateContactWalletAddresses(String contactId, String name, String avatar, ReadableArray wallets) {
        // The stored set is replaced, not merged: the list from getAllWalletAddresses is cleared
        // and refilled from wallets. A newly created contact is handed to RuntimeData only by the
        // mergeContact call at the end.
        try {
            // Get or create ContactWallet instance
            ContactWallet contactWallet = getOrCreateContactWallet(contactId, name);
            
            // Clear existing wallet addresses
            contactWallet.getAllWalletAddresses().clear();
            
            // Add all wallet addresses
            for (int i = 0; i < wallets.size(); i++) {
                ReadableMap wallet = wallets.getMap(i);
                String network = wallet.hasKey("network") ? wallet.getString("network") : "SOL";
                String address = wallet.hasKey("address") ? wallet.getString("address") : "";
                String label = wallet.hasKey("label") ? wallet.getString("label") : "";
                boolean isPreferred = wallet.hasKey("isPreferred") && wallet.getBoolean("isPreferred");
                
                // Empty addresses are skipped. The label defaults to empty and the network to SOL.
                // The preferred flag is stored per address, so several addresses can be marked
                // preferred.
                if (!address.isEmpty()) {
                    ContactWallet.WalletAddress walletAddress = new ContactWallet.WalletAddress(
                            network, address, label, isPreferred
                    );
                    contactWallet.addWalletAddress(walletAddress);
                    Log.d(TAG, "📝 Added wallet: " + network + " -> " + address + (isPreferred ? " (preferred)" : ""));
                } else {
                    Log.w(TAG, "⚠️ Skipping wallet address with empty address field");
                }
            }
            
            // Update avatar ID if provided
            if (avatar != null && !avatar.isEmpty()) {
                // A null or empty avatar leaves any avatarId already in the metadata untouched.
                contactWallet.getMetadata().put("avatarId", avatar);
            }
            
            // Save to RuntimeData
            RuntimeData.getInstance().mergeContact(contactWallet);
            
            Log.d(TAG, "💾 ContactWallet saved to RuntimeData for: " + contactId);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error updating ContactWallet addresses: " + e.getMessage(), e);
            // Rethrown after logging so that setProfileInfoWithWallets rejects its promise.
            throw e;
        }
    }
    
    /**
     * Get or create ContactWallet instance for the given contact
     */
    private ContactWallet getOrCreateContactWallet(String contactId, String name) {
        // A linear search by id over the RuntimeData contacts. A match is returned as found and
        // changed in place, and a non-empty name overwrites the one it had.
        try {
            // Try to find existing ContactWallet
            for (ContactWallet contact : RuntimeData.getInstance().getContacts()) {
                if (contactId.equals(contact.getId())) {
                    Log.d(TAG, "📋 Found existing ContactWallet for: " + contactId);
                    // Update name if provided
                    if (name != null && !name.isEmpty()) {
                        contact.setName(name);
                    }
                    return contact;
                }
            }
            
            // Create new ContactWallet if not found
            Log.d(TAG, "🆕 Creating new ContactWallet for: " + contactId);
            ContactWallet newContact = new ContactWallet();
            newContact.setId(contactId);
            // A new contact uses contactId as its id and address, and also as its name when none
            // is given. It is not stored until mergeContact runs in the caller.
            newContact.setAddress(contactId); // Use contactId as address for Carrier
            newContact.setName(name != null && !name.isEmpty() ? name : contactId);
            
            return newContact;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error getting/creating ContactWallet: " + e.getMessage(), e);
            // Rethrown so that the failure propagates through updateContactWalletAddresses to the
            // promise.
            throw e;
        }
    }
    
    @ReactMethod
    public void sendTextNotification(String friendId, String messageText, String jsonData, Promise promise) {
        try {
            // Uses the same sendMessageByInvite path as sendFriendMessage but resolves a plain
            // true instead of a status map.
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Sending text notification to " + friendId + ": " + messageText);
            
            // Send only the text message through Carrier
            carrierClient.sendMessageByInvite(friendId, messageText);
            
            Log.d(TAG, "Text notification sent successfully via carrier");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error sending text notification: " + e.getMessage(), e);
            promise.reject("ERR_SEND_TEXT_NOTIFICATION", "Error sending text notification: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getIdFromAddress(String carrierAddress, Promise promise) {
        try {
            // No Carrier call is made here, so this resolves even before initialize has run.
            Log.d(TAG, "Getting ID from address: " + carrierAddress);
            // Return the address itself as the ID
            promise.resolve(carrierAddress);
        } catch (Exception e) {
            Log.e(TAG, "Error getting ID from address: " + e.getMessage(), e);
            promise.reject("ERR_GET_ID_FROM_ADDRESS", "Failed to get ID from address: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void start(Promise promise) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "Carrier is not initialized yet");
                promise.reject("ERR_CARRIER_NOT_INITIALIZED", "Carrier is not initialized");
                return;
            }
            
            Log.d(TAG, "Starting Carrier client");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error starting Carrier: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_START", "Failed to start Carrier: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void stop(Promise promise) {
        try {
            Log.d(TAG, "Stopping Carrier client");
            // 注意：这里不实际停止Carrier
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping Carrier: " + e.getMessage(), e);
            promise.reject("ERR_CARRIER_STOP", "Failed to stop Carrier: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void restartApp(Promise promise) {
        // A foreground activity is needed both to obtain the launch intent and to schedule the
        // restart; without one the promise is rejected at once.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERR_NO_ACTIVITY", "Current activity is null");
            return;
        }
        
        try {
            // 获取应用的启动Intent
            Intent intentToLaunch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // A package without a launchable activity yields no intent, and the method rejects
            // before anything is scheduled or killed.
            if (intentToLaunch == null) {
                promise.reject("ERR_RESTART_INTENT", "Launch intent not found");
                return;
            }
            // 清除活动并创建新任务
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // 使用调度的 PendingIntent 在自杀后重启
            PendingIntent restartPi = PendingIntent.getActivity(
                    activity,
                    0,
                    intentToLaunch,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // The alarm is a second relaunch route alongside the immediate startActivity below. If
            // no AlarmManager is available, only the immediate start remains.
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
            if (alarmManager != null) {
                // 0.5s 后执行重启
                long triggerAtMillis = System.currentTimeMillis() + 500L;
                // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the exact wall-clock time,
                // now plus 500 ms, even while the device is idle.
                alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAtMillis, restartPi);
            }
            // 同时尝试立即启动
            try {
                activity.startActivity(intentToLaunch);
            } catch (Exception e) {
                Log.w(TAG, "Immediate restart failed, relying on alarm: " + e.getMessage());
            }
            // 结束当前进程
            activity.finishAffinity();
            // finishAffinity closes this task's activities before the process is killed. The new
            // launch then depends on the intent or alarm set up above.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error restarting app: " + e.getMessage(), e);
            promise.reject("ERR_RESTART_APP", "Failed to restart app: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void acceptFriend(String userId, Promise promise) {
        try {
            Log.d(TAG, "Accepting friend request from: " + userId);
            // This and the friend methods below skip the isInitialized check. Without a client,
            // the resulting exception is caught and the promise rejects with the method's own
            // error code.
            carrierClient.getCarrier().acceptFriend(userId);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error accepting friend: " + e.getMessage(), e);
            promise.reject("ERR_ACCEPT_FRIEND", "Failed to accept friend: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void removeFriend(String userId, Promise promise) {
        try {
            Log.d(TAG, "Removing friend: " + userId);
            // Removal is requested directly on the Carrier instance. No event is sent, because
            // onFriendRemoved is empty.
            carrierClient.getCarrier().removeFriend(userId);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error removing friend: " + e.getMessage(), e);
            promise.reject("ERR_REMOVE_FRIEND", "Failed to remove friend: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getFriends(Promise promise) {
        try {
            Log.d(TAG, "Getting friends list");
            WritableArray friends = Arguments.createArray();
            // Each friend becomes a map with userId and name, in the order getFriends returns
            // them. An empty friend list resolves an empty array.
            for (FriendInfo info : carrierClient.getCarrier().getFriends()) {
                WritableMap friend = Arguments.createMap();
                friend.putString("userId", info.getUserId());
                friend.putString("name", info.getName());
                friends.pushMap(friend);
            }
            promise.resolve(friends);
        } catch (Exception e) {
            Log.e(TAG, "Error getting friends: " + e.getMessage(), e);
            promise.reject("ERR_GET_FRIENDS", "Failed to get friends: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getFriendConnectionStatus(String userId, Promise promise) {
        try {
            Log.d(TAG, "Getting friend connection status for: " + userId);
            // Only CONNECTED maps to connected; every other status gives disconnected.
            boolean connected = carrierClient.getCarrier().getFriend(userId).getConnectionStatus() == ConnectionStatus.CONNECTED;
            promise.resolve(connected ? "connected" : "disconnected");
        } catch (Exception e) {
            Log.e(TAG, "Error getting friend connection status: " + e.getMessage(), e);
            promise.reject("ERR_GET_FRIEND_STATUS", "Failed to get friend status: " + e.getMessage(), e);
        }
    }
    
    @ReactMethod
    public void getFriendName(String userId, Promise promise) {
        try {
            Log.d(TAG, "Getting friend name for: " + userId);
            // The name comes from the friend's FriendInfo as Carrier currently holds it; profile
            // data from RuntimeData is not consulted.
            promise.resolve(carrierClient.getCarrier().getFriend(userId).getName());
        } catch (Exception e) {
            Log.e(TAG, "Error getting friend name: " + e.getMessage(), e);
            promise.reject("ERR_GET_FRIEND_NAME", "Failed to get friend name: " + e.getMessage(), e);
        }
    }
}
