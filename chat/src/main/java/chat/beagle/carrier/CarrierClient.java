package chat.beagle.carrier;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.User;
import chat.beagle.model.UserMessage;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.ui.message.MessagesActivity;
import chat.beagle.ui.message.MessagesFragment;
import chat.beagle.util.CarrierFileHelper;
import chat.beagle.util.PushUtil;
import chat.beagle.webrtc.CallHandlerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.CarrierHandler;
import org.elastos.carrier.ConnectionStatus;
import org.elastos.carrier.FriendInfo;
import org.elastos.carrier.FriendInviteResponseHandler;
import org.elastos.carrier.Group;
import org.elastos.carrier.PresenceStatus;
import org.elastos.carrier.UserInfo;
import org.elastos.carrier.exceptions.CarrierException;
import org.elastos.carrier.webrtc.WebrtcClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide Carrier client. It creates and starts this device's node, hands every Carrier
 * callback on to all added handlers, and keeps RuntimeData in step on the main thread.
 */
public class CarrierClient implements CarrierHandler {
    private static final String TAG = "CarrierClient";
    public static final String REFRESH_CONTACTS = "REFRESH_CONTACTS";

    /**
     * Created once by the synchronized getInstance. Every later call returns this client, whatever
     * context it is given.
     */
    private static CarrierClient instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the dispatch loops below can run on the Carrier thread while handlers are
     * being added. There is no way to remove a handler.
     */
    private final List<CarrierHandler> handlers = new CopyOnWriteArrayList<>();
    // Friends asked for by address: user id -> {address, name}
    private final Map<String, String[]> pendingFriends = new ConcurrentHashMap<>();
    /**
     * Volatile because it is set from the module and read on the thread that delivers invite
     * responses.
     */
    private volatile FriendInviteResponseHandler friendInviteResponseHandler;
    private Carrier carrier;
    private WebrtcClient webrtcClient;

    public static synchronized CarrierClient getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the client never holds an activity.
            instance = new CarrierClient(context.getApplicationContext());
        }
        return instance;
    }

    private CarrierClient(Context context) {
        this.context = context;
        try {
            carrier = Carrier.createInstance(new File(context.getFilesDir(), "carrier").getPath(), this);
            // The id and address are stored before start, so RuntimeData has them before the node
            // runs.
            RuntimeData.getInstance().setUserId(carrier.getUserId());
            RuntimeData.getInstance().setUserAddress(carrier.getAddress());
            carrier.start();
        } catch (CarrierException e) {
            Log.e(TAG, "Carrier node failed to start", e);
            // On failure the client still exists but has no node. getCarrier then returns null,
            // and callers must check for that.
            carrier = null;
        }
    }

    public Carrier getCarrier() {
        return carrier;
    }

    public void addCarrierHandler(CarrierHandler handler) {
        // A handler already present is not added again, so it receives each callback once.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void setFriendInviteResponseHandler(FriendInviteResponseHandler handler) {
        friendInviteResponseHandler = handler;
    }

    public void addFriend(String address, String name, String hello) throws CarrierException {
        String userId = Carrier.getIdFromAddress(address);
        // When no id can be read from the address, nothing is remembered. The friend later gets
        // its user id as both address and name fallback.
        if (userId != null) {
            pendingFriends.put(userId, new String[]{address, name});
        }
        carrier.addFriend(address, hello);
    }

    public void sendMessageByInvite(String friendId, String message) throws CarrierException {
        // The handler is read when the response arrives, so the one set at that moment receives
        // it, not the one set at send time.
        carrier.inviteFriend(friendId, message, (from, status, reason, data) -> {
            FriendInviteResponseHandler handler = friendInviteResponseHandler;
            if (handler != null) {
                handler.onReceived(from, status, reason, data);
            }
        });
    }

    public void setEnsName(String ensName) throws CarrierException {
        setProfileInfoComplete(ensName, null, null, null, null, null);
    }

    public void setProfileInfo(String ensName, String avatarId) throws CarrierException {
        setProfileInfoComplete(ensName, avatarId, null, null, null, null);
    }

    /**
     * The display name, or else the ENS name, becomes the node's name; the avatar id travels in
     * the gender field and the wallet list in the email field. Null values keep what is there.
     */
    public void setProfileInfoComplete(String ensName, String avatarId, String displayName,
                                       String email, String description, String region) throws CarrierException {
        UserInfo info = carrier.getSelfInfo();
        // The display name wins over the ENS name. If both are empty, the node's name is left as
        // it is.
        String name = !TextUtils.isEmpty(displayName) ? displayName : ensName;
        if (!TextUtils.isEmpty(name)) info.setName(name);
        if (avatarId != null) info.setGender(avatarId);
        if (email != null) info.setEmail(email);
        if (description != null) info.setDescription(description);
        if (region != null) info.setRegion(region);
        carrier.setSelfInfo(info);
    }

    private void mergeFriend(FriendInfo info) {
        // Removed on first use, so only the first FriendInfo for an id gets the address and name
        // it was asked for with.
        String[] pending = pendingFriends.remove(info.getUserId());
        ContactWallet contact = new ContactWallet();
        contact.setId(info.getUserId());
        contact.setAddress(pending != null ? pending[0] : info.getUserId());
        // The name is chosen in this order: the friend's own name, the name given when asking,
        // then the user id.
        String name = !TextUtils.isEmpty(info.getName()) ? info.getName()
                : pending != null && !TextUtils.isEmpty(pending[1]) ? pending[1] : info.getUserId();
        contact.setName(name);
        // The friend's avatar id travels in the gender field (see setProfileInfoComplete).
        contact.setIcon(info.getGender());
        RuntimeData.getInstance().mergeContact(contact);
    }

    private void refreshContacts() {
        RuntimeData.getInstance().refreshContactItems();
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(REFRESH_CONTACTS).setPackage(context.getPackageName()));
    }

    /**
     * Call control goes to the call screen. A packed file and a text go to the open chat with
     * that friend, or are saved in its history and counted unread.
     */
    private void handleFriendMessage(String from, byte[] payload) {
        CarrierFileHelper.FileObject file = CarrierFileHelper.unpackPayload(payload);
        // Also decoded for files, where it serves as the message text until replaced below.
        String text = new String(payload, StandardCharsets.UTF_8);
        if (file == null && handleCallControl(from, text)) {
            return;
        }
        // The low 64 bits of a random UUID, written in decimal, so the id may start with a minus
        // sign.
        String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
        String name = RuntimeData.getInstance().getContactName(from);
        Message message = new Message(id, new User(from, TextUtils.isEmpty(name) ? from : name, null, true), text);
        message.setChatAt(from);
        if (file != null) {
            try {
                File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                // Only the last segment of the name is kept, so the file stays in the downloads
                // dir. An existing file of the same name is overwritten.
                File saved = new File(dir, new File(file.filename).getName());
                try (FileOutputStream out = new FileOutputStream(saved)) {
                    out.write(file.data);
                }
                boolean isImage = CarrierFileHelper.isLikelyImageFilename(file.filename);
                message.setText(isImage ? "[Image]" : "[File] " + saved.getName());
                if (isImage) {
                    message.setImage(new Message.Image(saved.getAbsolutePath()));
                } else {
                    message.setFileModel(new Message.FileModel(saved.getAbsolutePath(), saved.getName(),
                            android.text.format.Formatter.formatFileSize(context, file.data.length)));
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot save received file", e);
                // A file that cannot be written is dropped. It is neither saved in history nor
                // counted unread.
                return;
            }
        } else {
            // Recent lists received texts beside the call records.
            RuntimeData.getInstance().addCacheMessage(new UserMessage(from, text));
        }

        Fragment current = RuntimeData.getInstance().getCurrentFragment();
        MessagesActivity activity = MessagesActivity.INSTANCE;
        boolean shown = false;
        // The open chat saves the texts it gets, and the chat activity the files it shows.
        boolean saved = false;
        // A resumed chat fragment takes the message first, then a live chat activity. With
        // neither, the message is saved here and counted unread.
        if (current instanceof MessagesFragment && current.isResumed()) {
            MessagesFragment chat = (MessagesFragment) current;
            shown = file != null ? chat.receiveFileMessage(message) : chat.receiveMessage(message);
            saved = file == null;
        } else if (activity != null && !activity.isDestroyed()) {
            shown = file != null ? activity.receiveFileMessage(message) : activity.receiveMessage(message);
            saved = file == null || shown;
        }
        if (!saved) {
            RuntimeData.getInstance().saveMessage(message);
        }
        if (!shown) {
            RuntimeData.getInstance().addUnreadMessage(from);
            refreshContacts();
        }
    }

    /**
     * {"callId", "action"} from the friend on the call screen: its accept starts the Carrier
     * WebRTC call that it then answers, a reject or hang-up ends the call here.
     */
    private boolean handleCallControl(String from, String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return false;
        }
        String action = json.optString(PushUtil.PayloadKey.action.name());
        // A JSON text counts as call control only if it has a callId key, whatever its value, and
        // a non-empty action.
        if (!json.has(PushUtil.PayloadKey.callId.name()) || TextUtils.isEmpty(action)) {
            return false;
        }
        Log.d(TAG, "Call control from " + from + ": " + action);
        CallFragment call = CallFragment.INSTANCE;
        // Control from anyone other than the current call partner is still consumed, so it never
        // shows as a chat text.
        if (call == null || !from.equals(call.getTalkTo())) {
            return true;
        }
        // Unknown actions are consumed too, and nothing changes.
        switch (action) {
            case "accept":
                try {
                    WebrtcClient.getInstance().makeCall(from);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot start the accepted call", e);
                }
                break;
            case "reject":
                call.setCallStatus(CallFragment.CallStatus.reject);
                break;
            case "hangup":
                call.disconnect();
                break;
        }
        return true;
    }

    @Override
    public void onIdle(Carrier carrier) {
        for (CarrierHandler handler : handlers) handler.onIdle(carrier);
    }

    @Override
    public void onConnection(Carrier carrier, ConnectionStatus status) {
        Log.d(TAG, "onConnection: " + status);
        // Only DISCONNECTED clears readiness here. Readiness comes back with onReady.
        if (status == ConnectionStatus.DISCONNECTED) {
            // RuntimeData changes are posted to the main thread, while handlers run at once on the
            // Carrier thread. A handler can therefore run before RuntimeData is updated.
            mainHandler.post(() -> RuntimeData.getInstance().setCarrierReady(false));
        }
        for (CarrierHandler handler : handlers) handler.onConnection(carrier, status);
    }

    @Override
    public void onReady(Carrier carrier) {
        Log.d(TAG, "onReady");
        mainHandler.post(() -> {
            RuntimeData.getInstance().setCarrierReady(true);
            // Calls over Carrier WebRTC are taken once the node is ready.
            try {
                // Created once. Later onReady events keep the first client, and the field is
                // touched only on the main thread.
                if (webrtcClient == null) {
                    webrtcClient = WebrtcClient.initialize(context, carrier, new CallHandlerImpl());
                }
            } catch (Exception e) {
                // The node may have been killed since it reported ready.
                Log.e(TAG, "Carrier WebRTC not started", e);
            }
        });
        for (CarrierHandler handler : handlers) handler.onReady(carrier);
    }

    @Override
    public void onSelfInfoChanged(Carrier carrier, UserInfo userInfo) {
        for (CarrierHandler handler : handlers) handler.onSelfInfoChanged(carrier, userInfo);
    }

    @Override
    public void onFriends(Carrier carrier, List<FriendInfo> friends) {
        mainHandler.post(() -> {
            for (FriendInfo info : friends) mergeFriend(info);
            refreshContacts();
        });
        for (CarrierHandler handler : handlers) handler.onFriends(carrier, friends);
    }

    @Override
    public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {
        Log.d(TAG, "onFriendConnection: " + friendId + " " + status);
        mainHandler.post(() -> {
            // Removed first so a friend appears at most once, then added back only when connected.
            RuntimeData.getInstance().removeOnlineContact(friendId);
            if (status == ConnectionStatus.CONNECTED) {
                ContactWallet contact = new ContactWallet();
                contact.setId(friendId);
                RuntimeData.getInstance().addOnlineContact(contact);
            }
            refreshContacts();
        });
        for (CarrierHandler handler : handlers) handler.onFriendConnection(carrier, friendId, status);
    }

    @Override
    public void onFriendInfoChanged(Carrier carrier, String friendId, FriendInfo info) {
        mainHandler.post(() -> {
            mergeFriend(info);
            refreshContacts();
        });
        for (CarrierHandler handler : handlers) handler.onFriendInfoChanged(carrier, friendId, info);
    }

    @Override
    public void onFriendPresence(Carrier carrier, String friendId, PresenceStatus presence) {
        for (CarrierHandler handler : handlers) handler.onFriendPresence(carrier, friendId, presence);
    }

    @Override
    public void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello) {
        Log.d(TAG, "onFriendRequest: " + userId);
        for (CarrierHandler handler : handlers) handler.onFriendRequest(carrier, userId, info, hello);
    }

    @Override
    public void onFriendAdded(Carrier carrier, FriendInfo info) {
        Log.d(TAG, "onFriendAdded: " + info.getUserId());
        mainHandler.post(() -> {
            mergeFriend(info);
            refreshContacts();
        });
        for (CarrierHandler handler : handlers) handler.onFriendAdded(carrier, info);
    }

    @Override
    public void onFriendRemoved(Carrier carrier, String friendId) {
        mainHandler.post(() -> {
            RuntimeData.getInstance().removeOnlineContact(friendId);
            refreshContacts();
        });
        for (CarrierHandler handler : handlers) handler.onFriendRemoved(carrier, friendId);
    }

    @Override
    public void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean isOffline) {
        // Handled on the main thread and also passed to every handler. A text or file therefore
        // reaches native chat and also each handler, such as CarrierModule.
        mainHandler.post(() -> handleFriendMessage(from, message));
        for (CarrierHandler handler : handlers) handler.onFriendMessage(carrier, from, message, timestamp, isOffline);
    }

    @Override
    public void onFriendInviteRequest(Carrier carrier, String from, String data) {
        // Texts sent from JS (CarrierModule.sendFriendMessage) arrive as invite requests.
        mainHandler.post(() -> handleFriendMessage(from, data.getBytes(StandardCharsets.UTF_8)));
        for (CarrierHandler handler : handlers) handler.onFriendInviteRequest(carrier, from, data);
    }

    @Override
    public void onGroupInvite(Carrier carrier, String from, byte[] cookie) {
        for (CarrierHandler handler : handlers) handler.onGroupInvite(carrier, from, cookie);
    }

    @Override
    public void onGroupConnected(Group group) {
        for (CarrierHandler handler : handlers) handler.onGroupConnected(group);
    }

    @Override
    public void onGroupMessage(Group group, String from, byte[] message) {
        for (CarrierHandler handler : handlers) handler.onGroupMessage(group, from, message);
    }

    @Override
    public void onGroupTitle(Group group, String from, String title) {
        for (CarrierHandler handler : handlers) handler.onGroupTitle(group, from, title);
    }

    @Override
    public void onPeerName(Group group, String peerId, String name) {
        for (CarrierHandler handler : handlers) handler.onPeerName(group, peerId, name);
    }

    @Override
    public void onPeerListChanged(Group group) {
        for (CarrierHandler handler : handlers) handler.onPeerListChanged(group);
    }
}
