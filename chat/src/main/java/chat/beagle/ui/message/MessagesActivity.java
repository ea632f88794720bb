/*
 * Runs the one-to-one chat screen. onStart reads the conversation to open from the intent, clears
 * its unread count and reloads its saved history. onSubmit shows and saves outgoing text, then
 * sends it through the carrier or falls back to a push notification. The receive methods add
 * incoming messages when they belong to the open conversation. Incoming and stored messages pass
 * first through sanitizeLegacyGroupForwardText and then through ensureGroupAvatar, which pull a
 * sender name and id out of group-forwarded text and give that sender a stable avatar.
 */
package chat.beagle.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.Contact;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.User;
import chat.beagle.model.UserMessage;
import chat.beagle.util.AppUtils;
import chat.beagle.util.PushUtil;
import chat.beagle.util.XToastUtils;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.actionbar.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elastos.carrier.ReceiptState;

/**
 * Messages activity
 */
public class MessagesActivity extends DemoMessagesActivity
        implements MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener  {
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at this
     * activity, so destroying an older screen never drops a newer one's reference.
     */
    public static MessagesActivity INSTANCE = null;
    private static final String TAG = "MessagesActivity";
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Matches a name, a space, a parenthesised part, a newline and a body, for example "Alice
     * (abc)\nhello".
     */
    private static final Pattern INLINE_SENDER_PATTERN =
            Pattern.compile("^.+\\s\\([^\\n]+\\)\\n(.+)$", Pattern.DOTALL);
    /**
     * Same shape with groups: for "Alice (abc)\nhello", group 1 is "Alice", group 2 is "abc" and
     * group 3 is "hello".
     */
    private static final Pattern INLINE_SENDER_WITH_ID_PATTERN =
            Pattern.compile("^(.+)\\s\\(([^\\n]+)\\)\\n(.+)$", Pattern.DOTALL);
    /**
     * Matches a "name: text" prefix made of word characters, dots, slashes or dashes; for example,
     * "bob: hi" gives "bob" and "hi".
     */
    private static final Pattern LEGACY_PREFIX_PATTERN =
            Pattern.compile("^\\s*([\\w./-]+):\\s*(.+)$", Pattern.DOTALL);
    /**
     * Finds a bracketed date and time at the very end of the text, with a year starting with 20
     * and an optional newline before it.
     */
    private static final Pattern TRAILING_GROUP_TIMESTAMP_PATTERN =
            Pattern.compile("\\n?\\[(20\\d{2}-\\d{1,2}-\\d{1,2}\\s+\\d{1,2}:\\d{2}:\\d{2})\\]\\s*$");
    
    /**
     * Id of the open conversation, taken from the intent's talkTo value in onStart; while it is
     * null, no incoming message counts as belonging to the screen.
     */
    private String friendId;

    private Button backButton;
    private MessagesList messagesList;

    private ImageButton callButton;
    private ImageButton videoButton;
    private Contact contact;


    public static void open(Context context) {
        context.startActivity(new Intent(context, MessagesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        XUI.init(this.getApplication()); //initialization
        setContentView(R.layout.activity_messages);
        TitleBar titleBar = findViewById(R.id.titleBar_messages);
        titleBar.setLeftClickListener(view->{
            finish();
        });
        titleBar.addAction(new TitleBar.ImageAction(R.drawable.phone_48px_2) {
            @Override
            public void performAction(View view) {
                handleVoiceCall();
            }
        });

        titleBar.addAction(new TitleBar.ImageAction(R.drawable.video_white) {
            @Override
            public void performAction(View view) {
                handleVideoCall();
            }
        });

        messagesList = findViewById(R.id.messagesList);
        initAdapter();

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setTypingListener(this);
        input.setAttachmentsListener(this);

        INSTANCE = this;
    }

    @Override
    protected void onDestroy() {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onStart(){
        super.onStart();
        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("args");
        // Only a request carrying talkTo switches the conversation; without it, the list and
        // friendId stay as they were.
        if (args != null && args.getString("talkTo") != null) {
            friendId = args.getString("talkTo");
            contact = (Contact)intent.getSerializableExtra("contact");
            RuntimeData.getInstance().clearAllUnreadForContact(friendId);
            notifyContactsListRefresh();
            // A reopen request shows its conversation alone.
            super.messagesAdapter.clear();
            loadMessage();
            // getBundleExtra returns the bundle held inside the intent, so clearing it makes a
            // later onStart on the same intent skip the reload.
            args.clear();
            setTitle(contact.getName());
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        try {
            String userId = CarrierClient.getInstance(this).getCarrier().getUserId();
            Log.d(TAG, "onSubmit: from = " + userId + "; message = " + input);

            // The id is the low 64 bits of a random UUID written as a signed decimal, so it may
            // start with a minus sign.
            String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
            Message msg = new Message(id, new User(userId, userId, null, true), input.toString());
            msg.setChatAt(friendId);
            // The message is shown before any send attempt and stays shown whatever the outcome.
            runOnUiThread(()->super.messagesAdapter.addToStart(msg, true));

            UserMessage message = new UserMessage(friendId, input.toString());
            // Both branches save the message; only delivery differs: a direct carrier send when
            // the carrier is ready, otherwise a push notification.
            if (RuntimeData.getInstance().isCarrierReady()) {
                saveMessage(msg);
                try {
                    // The callback may run later; any receipt state other than ReceiptByFriend
                    // triggers a push to the friend.
                    CarrierClient.getInstance(INSTANCE).getCarrier().sendFriendMessage(message.getUserId(), message.getMessage(), (messageId, state) ->  {
                        Log.d(TAG, "onSubmit: state = " + String.valueOf(state));
                        Log.d(TAG, "onSubmit: messageid = " +  messageId);
                        // Push a notification when the friend has not received it
                        if (state != ReceiptState.ReceiptByFriend) {
                            PushUtil.notification(message.getUserId(), contact.getName() + "have new message", message.getMessage(), userId);
                        }
                    });
                } catch (Exception e) {
                    // Not sent at all: the friend gets the push, as when the carrier is not ready.
                    Log.e(TAG, "onSubmit: send failed", e);
                    PushUtil.notification(message.getUserId(), contact.getName() + "have new message", message.getMessage(), userId);
                }
            } else {
                saveMessage(msg);
                PushUtil.notification(message.getUserId(), contact.getName() + "have new message", message.getMessage(), userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "onSubmit: ", e);
        }
        // Returns true even when saving or sending threw, since the outer catch only logs.
        return true;
    }

    @Override
    public void onAddAttachments() {
        runOnUiThread(()->XToastUtils.info("to be implemented"));
        return;
    }


    /**
     * Wraps an incoming text from a friend into a Message and shows it.
     * @param message
     * @param userId
     * @return true if it was shown in the open conversation
     */
    public boolean receiveMessage(String message, String userId) {
        try {
            // The sender's id serves as both display name and chatAt, so the text is attributed to
            // that conversation.
            String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
            Message msg = new Message(id, new User(userId, userId, null, true), message);
            msg.setChatAt(userId);
            return receiveMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "receiveMessage: ", e);
        }
        return false;
    }

    public boolean receiveMessage(Message msg) {
        if (msg == null) {
            return false;
        }

        try {
            // Both helpers return early when chatAt is empty, so the fallback below never feeds
            // them a defaulted chatAt.
            sanitizeLegacyGroupForwardText(msg);
            ensureGroupAvatar(msg);

            String from = msg.getChatAt();
            // A message without chatAt is assumed to belong to the open conversation.
            if (TextUtils.isEmpty(from)) {
                from = friendId;
                msg.setChatAt(from);
            }

            boolean selectedConversation = friendId != null && friendId.equals(from);
            // For the open conversation the message is shown and saved; for any other it is only
            // saved, and the false result tells the caller it was not displayed.
            if (selectedConversation) {
                Log.d(TAG, "receiveMessage: chatAt = " + from + "; message = " + msg.getText());
                runOnUiThread(() -> super.messagesAdapter.addToStart(msg, true));
                saveMessage(msg);
                return true;
            }

            saveMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "receiveMessage(Message): ", e);
        }

        return false;
    }

    public boolean receiveFileMessage(Message msg) {
        try {
            // File messages fall back to the sender's user id, not to the open conversation, and
            // are neither shown nor saved here unless they match it.
            String from = msg.getChatAt();
            if (TextUtils.isEmpty(from)) {
                from = msg.getUser() != null ? msg.getUser().getId() : null;
            }

            if ((friendId != null && friendId.equals(from))) {
                Log.d(TAG, "receiveFileMessage: from = " + msg.getUser().getId());
                runOnUiThread(()->super.messagesAdapter.addToStart(msg, true));
                saveMessage(msg);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "receiveFileMessage: ", e);
        }
        return false;
    }

    /**
     * Init messageAdapter
     */
    private void initAdapter() {
        try {
            // The adapter's sender id is the own carrier user id, so ChatKit renders that user's
            // messages as outgoing. Any failure is only logged, and the list is then left without
            // this adapter.
            String userId = CarrierClient.getInstance(this).getCarrier().getUserId();
            super.messagesAdapter = new MessagesListAdapter<>(userId, super.imageLoader);

            super.messagesAdapter.enableSelectionMode(this);
            super.messagesAdapter.setLoadMoreListener(this);

            super.messagesAdapter.registerViewClickListener(R.id.messageUserAvatar,
                    new MessagesListAdapter.OnMessageViewClickListener<Message>() {
                        @Override
                        public void onMessageViewClick(View view, Message message) {
                            // Tapping an avatar toasts only the id when the name is empty or equal
                            // to it, and otherwise the name and the id on two lines.
                            String nickname = "";
                            if (message.getUser() != null) {
                                nickname = message.getUser().getName();
                            }
                            String userId = message.getUser() != null ? message.getUser().getId() : "";
                            String info = TextUtils.equals(nickname, userId) || TextUtils.isEmpty(nickname) ? userId : nickname + "\n" + userId;
                            AppUtils.showToast(MessagesActivity.this, info, false);
                        }
                    });

            messagesList.setAdapter(super.messagesAdapter);
        } catch (Exception e) {
            Log.e(TAG, "initAdapter: ", e);
        }
    }

    @Override
    public void onStartTyping() {
        Log.v("Typing listener", getString(R.string.start_typing_status));
    }

    @Override
    public void onStopTyping() {
        Log.v("Typing listener", getString(R.string.stop_typing_status));
    }

    private void loadMessage() {
        try {
            // Saved history gets the same group clean-up as live messages before display, but this
            // method does not write the changes back.
            ArrayList<Message> messages = RuntimeData.getInstance().loadMessage(friendId);
            if (messages != null && !messages.isEmpty()) {
                for (Message msg : messages) {
                    sanitizeLegacyGroupForwardText(msg);
                    ensureGroupAvatar(msg);
                    runOnUiThread(() -> super.messagesAdapter.addToStart(msg, true));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadMessage: ", e);
        }
    }


    /**
     * Rewrites a group-forwarded message in place: it cuts the trailing timestamp, then tries
     * three shapes in turn and stops at the first match. "Alice (abc)\nhi" becomes id "abc", name
     * "Alice" and text "hi". "bob: hi" sent by the group itself becomes name "bob", id chatAt#bob
     * and text "hi".
     */
    private void sanitizeLegacyGroupForwardText(Message msg) {
        if (msg == null || msg.getUser() == null) {
            return;
        }

        String chatAt = msg.getChatAt();
        if (TextUtils.isEmpty(chatAt)) {
            return;
        }

        String text = msg.getText();
        if (!shouldTreatAsGroupMessage(msg, text)) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        String cleanedText = stripTrailingGroupTimestamp(text);
        msg.setText(cleanedText);

        Matcher detailedSenderMatcher = INLINE_SENDER_WITH_ID_PATTERN.matcher(cleanedText);
        if (detailedSenderMatcher.matches()) {
            String nickname = detailedSenderMatcher.group(1).trim();
            String senderId = detailedSenderMatcher.group(2).trim();
            // A parenthesised part that is blank after trimming falls back to a synthetic id built
            // from the group and the nickname.
            if (!TextUtils.isEmpty(senderId)) {
                msg.getUser().setId(senderId);
            } else if (!TextUtils.isEmpty(nickname)) {
                msg.getUser().setId(buildSyntheticSenderId(chatAt, nickname));
            }
            if (!TextUtils.isEmpty(nickname)) {
                msg.getUser().setName(nickname);
            }
            msg.setText(stripTrailingGroupTimestamp(detailedSenderMatcher.group(3).trim()));
            return;
        }

        // Only while the group itself is the sender: a message already attributed keeps its text.
        Matcher prefixedSenderMatcher = LEGACY_PREFIX_PATTERN.matcher(cleanedText);
        if (prefixedSenderMatcher.matches() && TextUtils.equals(chatAt, msg.getUser().getId())) {
            String nickname = prefixedSenderMatcher.group(1).trim();
            String content = stripTrailingGroupTimestamp(prefixedSenderMatcher.group(2).trim());
            if (!TextUtils.isEmpty(nickname)) {
                msg.getUser().setName(nickname);
                msg.getUser().setId(buildSyntheticSenderId(chatAt, nickname));
            }
            msg.setText(content);
            return;
        }

        // Keeps only the body after the header line and leaves the sender fields alone.
        Matcher inlineSenderMatcher = INLINE_SENDER_PATTERN.matcher(cleanedText);
        if (inlineSenderMatcher.matches()) {
            msg.setText(stripTrailingGroupTimestamp(inlineSenderMatcher.group(1).trim()));
        }
    }

    /**
     * Applies only to group-like messages. An empty sender id becomes the group id, and a sender
     * equal to the group is re-identified from a "name:" text prefix. An avatar that is empty or
     * matches either fixed pattern is then replaced by one derived from the final sender id.
     */
    private void ensureGroupAvatar(Message msg) {
        if (msg == null || msg.getUser() == null) {
            return;
        }

        String chatAt = msg.getChatAt();
        if (TextUtils.isEmpty(chatAt)) {
            return;
        }

        if (!shouldTreatAsGroupMessage(msg, msg.getText())) {
            return;
        }

        String senderId = msg.getUser().getId();
        if (TextUtils.isEmpty(senderId)) {
            senderId = chatAt;
            msg.getUser().setId(senderId);
        }

        // The prefix is read here but left in the text; only the name and id change.
        if (TextUtils.equals(chatAt, senderId)) {
            String text = msg.getText();
            if (!TextUtils.isEmpty(text)) {
                Matcher senderPrefixMatcher = LEGACY_PREFIX_PATTERN.matcher(text);
                if (senderPrefixMatcher.matches()) {
                    String nickname = senderPrefixMatcher.group(1).trim();
                    if (!TextUtils.isEmpty(nickname)) {
                        msg.getUser().setName(nickname);
                        senderId = buildSyntheticSenderId(chatAt, nickname);
                        msg.getUser().setId(senderId);
                    }
                }
            }
        }

        String avatar = msg.getUser().getAvatar();
        if (TextUtils.isEmpty(avatar)
                || avatar.contains("/punks/image/0")
                || avatar.endsWith("cryptopunk0000.png")) {
            msg.getUser().setAvatar(buildDeterministicAvatarUrl(senderId));
        }
    }

    /**
     * Maps a seed to one of 10000 image numbers. The hashCode of the trimmed, lower-cased seed is
     * masked to a non-negative value, taken modulo 10000 and zero-padded to four digits. For "A ",
     * the string "a" hashes to 97, which gives 0097, so the same seed always yields the same
     * avatar.
     */
    private String buildDeterministicAvatarUrl(String seed) {
        if (TextUtils.isEmpty(seed)) {
            return "https://www.larvalabs.com/cryptopunks/cryptopunk0000.png";
        }

        String normalized = seed.trim().toLowerCase();
        int punkIndex = (int) ((normalized.hashCode() & 0x7fffffffL) % 10000L);
        return "https://www.larvalabs.com/cryptopunks/cryptopunk"
                + String.format(Locale.US, "%04d", punkIndex)
                + ".png";
    }

    /**
     * A message counts as group traffic when RuntimeData marks chatAt as a group id, when its
     * sender is neither the conversation nor the own user (an unknown own id excludes no one), or
     * when its text has the name (id) header shape.
     */
    private boolean shouldTreatAsGroupMessage(Message msg, String text) {
        if (msg == null) {
            return false;
        }

        String chatAt = msg.getChatAt();
        if (TextUtils.isEmpty(chatAt)) {
            return false;
        }

        if (isLikelyGroupChat(chatAt)) {
            return true;
        }

        String senderId = msg.getUser() != null ? msg.getUser().getId() : null;
        String selfId = RuntimeData.getInstance().getUserId();
        if (!TextUtils.isEmpty(senderId)
                && !TextUtils.equals(senderId, chatAt)
                && (TextUtils.isEmpty(selfId) || !TextUtils.equals(senderId, selfId))) {
            return true;
        }

        return !TextUtils.isEmpty(text) && INLINE_SENDER_WITH_ID_PATTERN.matcher(text).matches();
    }

    private boolean isLikelyGroupChat(String chatId) {
        return RuntimeData.getInstance().isLikelyGroupChatId(chatId);
    }

    /**
     * Trims and lower-cases the nickname and turns each run of characters outside a-z, 0-9, dot,
     * underscore and dash into one underscore. For example, chat1 and " Bob Smith!" give
     * "chat1#bob_smith_". A null or empty result uses "unknown".
     */
    private String buildSyntheticSenderId(String chatId, String nickname) {
        String normalizedNickname = nickname == null ? "" : nickname.trim().toLowerCase();
        normalizedNickname = normalizedNickname.replaceAll("[^a-z0-9._-]+", "_");
        if (TextUtils.isEmpty(normalizedNickname)) {
            normalizedNickname = "unknown";
        }
        return chatId + "#" + normalizedNickname;
    }

    /**
     * Cuts the trailing timestamp and any newline before it, then trims; empty text or text
     * without a timestamp is returned unchanged.
     */
    private String stripTrailingGroupTimestamp(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        Matcher timestampMatcher = TRAILING_GROUP_TIMESTAMP_PATTERN.matcher(text);
        if (timestampMatcher.find()) {
            return text.substring(0, timestampMatcher.start()).trim();
        }

        return text;
    }

    private void saveMessage(Message msg) {
        if (msg == null) {
            return;
        }
        RuntimeData.getInstance().saveMessage(msg);
    }

    /**
     * Broadcasts CarrierClient.REFRESH_CONTACTS so that listeners can redraw unread counts;
     * failures are only logged.
     */
    private void notifyContactsListRefresh() {
        try {
            // Send broadcast to notify contacts list to refresh
            Intent refreshIntent = new Intent(CarrierClient.REFRESH_CONTACTS);
            sendBroadcast(refreshIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error notifying contacts list refresh", e);
        }
    }

    /**
     * Both call buttons hand over to MainActivity with a "callrequst" bundle and the open contact;
     * the bundle's actiontype is 2 here and 1 in handleVoiceCall.
     */
    private void handleVideoCall() {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle args = new Bundle();
        args.putInt("actiontype", 2);
        intent.putExtra("callrequst", args);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }

    private void handleVoiceCall() {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle args = new Bundle();
        args.putInt("actiontype", 1);
        intent.putExtra("callrequst", args);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }
}
