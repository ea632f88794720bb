/*
 * Runs one chat screen: it shows stored and incoming messages for a single conversation, sends
 * typed text and picked files, and starts voice calls, video calls and the transfer screen from a
 * title-bar menu or by tapping messages. The conversation id and contact come from the fragment
 * arguments in onCreate, and onCreateView must build the adapter before loadMessage fills it.
 * Incoming traffic reaches the screen through the static INSTANCE: receiveMessage shows a message
 * only when it belongs to the open conversation and saves it through RuntimeData either way, while
 * receiveFileMessage only displays. Group-style messages pass through
 * sanitizeLegacyGroupForwardText and ensureGroupAvatar, which rewrite sender, text and avatar
 * before display. The selection count kept by onSelectionChanged decides what the menu's copy and
 * delete items act on.
 */
package chat.beagle.ui.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.TransferMessage;
import chat.beagle.model.User;
import chat.beagle.model.UserMessage;
import chat.beagle.socketio.SocketCallManager;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.util.AppUtils;
import chat.beagle.util.CarrierFileHelper;
import chat.beagle.util.ExpressNodeClient;
import chat.beagle.util.PushUtil;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.actionbar.TitleBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.ReceiptState;
import org.elastos.carrier.webrtc.WebrtcClient;

/**
 * Acts as its own chatkit input, attachment and typing listener, so MessageInput callbacks land in
 * onSubmit, onAddAttachments, onStartTyping and onStopTyping.
 */
public class MessagesFragment extends DemoMessagesFragment
        implements
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener {

    /**
     * Refers to the most recently created or resumed instance; it is set in onCreate and onResume
     * but not cleared on pause, so it can point to a fragment that is no longer in front.
     */
    public static MessagesFragment INSTANCE;
    private static final String TAG = "MessagesFragment";
    /**
     * Ties the picker started in onAddAttachments to its result in onActivityResult; results with
     * any other request code are ignored there.
     */
    private static final int PICK_FILE_REQUEST_CODE = 1001;
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Conversation partner and its id, read from the arguments in onCreate; friendId is the chat
     * id that incoming messages are matched against and that stored messages are loaded and
     * deleted by.
     */
    private Contact contact;
    private String friendId;
    private TitleBar titleBar;
    private MessagesList messagesList;
    /**
     * Mirrors the adapter's selection size: onSelectionChanged updates it and copy or delete reset
     * it to 0; the menu reads it to label and route its copy and delete items.
     */
    private int selectedMessageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;

        // Arguments use the keys talkTo and contact; without arguments both stay null, and
        // onCreateView then skips loading history and clearing unread state.
        if(getArguments() != null) {
            friendId = getArguments().getString("talkTo");
            contact = (Contact)getArguments().getSerializable("contact");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_messages, container, false);
        // XUI is initialised with the application before the TitleBar widget found just below is
        // configured.
        XUI.init(requireActivity().getApplication());

        titleBar = layout.findViewById(R.id.titleBar_messages);
        setupTitleBar();

        messagesList = layout.findViewById(R.id.messagesList);
        // The adapter has to exist before loadMessage runs further down, since loading adds each
        // stored message straight to it.
        initAdapter();

        MessageInput input = layout.findViewById(R.id.input);
        input.setInputListener(this);
        input.setTypingListener(this);
        input.setAttachmentsListener(this);

        // History loading and unread clearing depend on contact being present; a friendId alone
        // does not enter this block.
        if(contact != null) {
            loadMessage();
            titleBar.setTitle(contact.getName());

            // CLEAR UNREAD WHEN ENTERING CHAT
            if (friendId != null) {
                Log.d(TAG, "Clearing unread indicators for contact: " + friendId);
                RuntimeData.getInstance().clearAllUnreadForContact(friendId);

                // Notify contacts list to refresh (remove unread icon)
                notifyContactsListRefresh();
            }
        }

        return layout;
    }

    private void setupTitleBar() {
        // The back arrow pops the navigation stack rather than finishing the activity.
        titleBar.setLeftClickListener(v -> {
            NavController navController = Navigation.findNavController(requireView());
            navController.navigateUp();
        });

        // The overflow action opens the chat menu built in showActionsMenu.
        titleBar.addAction(new TitleBar.ImageAction(android.R.drawable.ic_menu_more) {
            @Override
            public void performAction(View view) {
                showActionsMenu(view);
            }
        });
    }

    @Override
    public boolean onSubmit(CharSequence inputText) {

        // Empty input returns false, which leaves chatkit's input as it is; every other path
        // returns true, even when sending throws, so the text field is cleared.
        if (TextUtils.isEmpty(inputText)) {
            return false;
        }

        try {
            String from = CarrierClient.getInstance(requireContext()).getCarrier().getUserId();

            Log.d(TAG, "onSubmit: from = " + from + "; message = " + inputText);
            // Local ids are the low 64 bits of a random UUID written in decimal, so they can carry
            // a leading minus sign; received and file messages use the same scheme.
            String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
            // The sender is the local user, which the adapter built in initAdapter treats as
            // outgoing; the message is shown before any network step, so the chat updates even if
            // sending fails.
            Message loopBackMessage = new Message(id, new User(from, from, null, true), inputText.toString());
            loopBackMessage.setChatAt(friendId);
            requireActivity().runOnUiThread(() -> messagesAdapter.addToStart(loopBackMessage, true));
            UserMessage msg = new UserMessage(friendId, inputText.toString());

            // Both branches save the local copy first; the carrier branch also tries direct
            // delivery, and a push notification covers the friend whenever direct delivery is not
            // confirmed.
            if(RuntimeData.getInstance().isCarrierReady()) {
                saveMessage(loopBackMessage);
                try {
                    CarrierClient.getInstance(requireContext()).getCarrier().sendFriendMessage(msg.getUserId(), msg.getMessage(), (messageId, state) -> {
                        Log.d(TAG, "onSubmit: state = " + state);
                        Log.d(TAG, "onSubmit: messageid = " + messageId);
                        // Any receipt other than ReceiptByFriend, such as an offline or error
                        // state, triggers a push notification, so a message stored for offline
                        // delivery is also announced by push.
                        if(state != ReceiptState.ReceiptByFriend) {
                            PushUtil.notification(msg.getUserId(), contact.getName() + "have new message", msg.getMessage(), from);
                        }
                    });
                } catch (Exception e) {
                    // Not sent at all: the friend gets the push, as when the carrier is not ready.
                    Log.e(TAG, "onSubmit: send failed", e);
                    PushUtil.notification(msg.getUserId(), contact.getName() + "have new message", msg.getMessage(), from);
                }
            } else {
                saveMessage(loopBackMessage);
                // Send push notification
                PushUtil.notification(msg.getUserId(), contact.getName() + "have new message", msg.getMessage(), from);
            }

        }catch (Exception e){
            Log.e(TAG, "onSubmit: ", e);
        }

        return true;
    }

    /**
     * Wraps raw text from a one-to-one sender: chatAt is set to the sender, so the message is
     * shown only when that sender's chat is open; the result says whether it was displayed.
     */
    public boolean receiveMessage(String msg, String from) {
        try {
            String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
            Message message = new Message(id, new User(from, from, null, true), msg);
            message.setChatAt(from);
            return receiveMessage(message);
        } catch(Exception e) {
            Log.e(TAG, "receiveMessage: ", e);
        }
        return false;
    }

    /**
     * Returns true only when the message was added to the visible list; in both cases it is saved,
     * and saving happens after the group rewriting, so stored text and sender are the rewritten
     * ones.
     */
    public boolean receiveMessage(Message message) {
        if (message == null) {
            return false;
        }

        try {
            sanitizeLegacyGroupForwardText(message);
            ensureGroupAvatar(message);
            // A message without a chat id is taken to belong to the open conversation; if no
            // conversation is open either, friendId is null and the message is only saved, with a
            // null chat id.
            String expectedChatId = message.getChatAt();
            if (TextUtils.isEmpty(expectedChatId)) {
                expectedChatId = friendId;
                message.setChatAt(expectedChatId);
            }

            if (friendId != null && friendId.equals(expectedChatId)) {
                Log.d(TAG, "receiveMessage: chatAt = " + message.getChatAt() + "; message = " + message.getText());
                // The adapter is touched only on the UI thread, because this method may be called
                // from other threads.
                requireActivity().runOnUiThread(() -> {
                    messagesAdapter.addToStart(message, true);
                });
                saveMessage(message);
                return true;
            } else {
                // Message from another conversation - save only
                saveMessage(message);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "receiveMessage(Message): ", e);
        }

        return false;
    }

    /**
     * Displays an already built file message without saving it; the chat is taken from chatAt or,
     * failing that, the sender id, and true means it was shown.
     */
    public boolean receiveFileMessage(Message message) {
        try {
            String chatAt = message.getChatAt();
            if (TextUtils.isEmpty(chatAt)) {
                chatAt = message.getUser() != null ? message.getUser().getId() : null;
            }

            if (friendId != null && friendId.equals(chatAt)) {
                requireActivity().runOnUiThread(() -> {
                    messagesAdapter.addToStart(message, true);
                });
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "receiveFileMessage: ", e);
        }
        return false;
    }

    @Override
    protected void initAdapter() {
        try {
            String userId = CarrierClient.getInstance(requireContext()).getCarrier().getUserId();
            // The local user id becomes the adapter's sender id, which is how chatkit tells
            // outgoing messages from incoming ones; if the carrier lookup throws, no adapter is
            // set on the list.
            messagesAdapter = new MessagesListAdapter<>(userId, imageLoader);
            messagesAdapter.enableSelectionMode(this);
            messagesAdapter.setLoadMoreListener(this);
            messagesAdapter.registerViewClickListener(R.id.messageUserAvatar, (view, msg) -> {
                String name = (msg.getUser() != null)?msg.getUser().getName():"";
                String id = (msg.getUser() != null)?msg.getUser().getId():"";
                // Avatar taps show only the id when the name is empty or equal to it, otherwise
                // name and id on two lines, e.g. name Ann and id u7 give Ann above u7.
                String info = (TextUtils.equals(name, id) || TextUtils.isEmpty(name))?id:name + "\n" + id;
                AppUtils.showToast(getActivity(), info, false);
            });

            // Taps on an image view and taps on a bubble share handleMessageClick, so both open
            // images, files, transfers or calls the same way.
            messagesAdapter.registerViewClickListener(R.id.image, (view, message) -> {
                handleMessageClick(message);
            });

            // Add click listener for messages
            messagesAdapter.setOnMessageClickListener(message -> {
                handleMessageClick(message);
            });

            // Add long press listener for copy option
            messagesAdapter.setOnMessageLongClickListener(message -> {
                handleMessageLongPress(message);
            });

            messagesList.setAdapter(messagesAdapter);
        }catch (Exception e){
            Log.e(TAG, "initAdapter: ", e);
        }
    }


    /**
     * Voice call setup switches the video flags off, drops any socket connection and clears stale
     * call ids before picking a path by the contact's presence: offline contacts get a socket call
     * with a fresh id and the call screen in connecting state, online contacts go to
     * MainActivity.makeSmartCall.
     */
    private void handleVoiceCall() {
        try {
            // Always set video off for voice call
            WebrtcClient.getInstance().setVideoEnable(false);
            RuntimeData.getInstance().setVideoCallEnabled(false);

            Bundle bundle = new Bundle();
            bundle.putString("talkTo", contact.getId());
            bundle.putString("name", contact.getName());

            // Disconnect any existing socket connection
            SocketCallManager manager = SocketCallManager.getInstance(requireContext());
            manager.getSocketProvider().disconnect();

            // Clear stale call data
            RuntimeData.getInstance().setCurrentCallId(null);
            RuntimeData.getInstance().setCacheCallingDestination(null);

            // Hide bottom menu
            MainActivity.toggleBottomMenu(false);

            ContactWallet contactWallet = new ContactWallet(contact);
            // Presence is checked through a ContactWallet built from the contact; the answer picks
            // between the socket call and the direct call.
            boolean isOnline = RuntimeData.getInstance().isContactOnline(contactWallet);

            if(!isOnline) {
                // Socket Call Flow (same as video call but with video disabled)
                String callId = UUID.randomUUID().toString();
                Log.d(TAG, "Starting new socket call with ID: " + callId);

                // Remember call destination
                RuntimeData.getInstance().setCacheCallingDestination(contact.getId());

                // The new call id, destination and SOCKET_IO type are stored in RuntimeData before
                // posting, so the call screen and the socket manager see them once the posted task
                // runs.
                bundle.putString("status", CallFragment.CallStatus.connecting.name());
                RuntimeData.getInstance().setCurrentCallId(callId);
                RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.SOCKET_IO);

                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // Posted to the main looper so navigation runs on the UI thread; the call screen
                // is opened before makeSocketCall starts, and false there means video off.
                handler.post(() -> {
                    try {
                        // Navigate to call fragment
                        NavController controller = Navigation.findNavController(requireView());
                        controller.navigate(R.id.action_messages_to_call, bundle);

                        // Start socket call
                        SocketCallManager.getInstance(requireContext()).makeSocketCall(contact.getId(), false); // false = video disabled

                    } catch (Exception e) {
                        Log.e(TAG, "Call failed", e);
                        AppUtils.showToast(getActivity(), "Failed to initiate call: " + e.getMessage(), false);
                    }
                });

            } else {
                // Direct WebRTC Call Flow (Same as video call but audio only)
                bundle.putString("status", CallFragment.CallStatus.calling.name());

                // No navigation happens on this path; makeSmartCall on the hosting MainActivity
                // receives the contact and false for audio only, and failures end in a toast.
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        Log.d(TAG, "Making smart audio call to: " + contact.getId());

                        ((MainActivity) requireActivity()).makeSmartCall(contact, false);

                    } catch (Exception e) {
                        Log.e(TAG, "Call failed", e);
                        AppUtils.showToast(getActivity(), "Failed to initiate call: " + e.getMessage(), false);
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Error initiating voice call", e);
            AppUtils.showToast(getActivity(), "Error setting up call", false);
        }
    }

    /**
     * Same setup as handleVoiceCall with video switched on, except that the bottom menu is left as
     * it is and the online path calls makeSmartCall directly instead of posting it.
     */
    private void handleVideoCall() {
        try {
            // Always set video on (sender mode)
            WebrtcClient.getInstance().setVideoEnable(true);
            RuntimeData.getInstance().setVideoCallEnabled(true);

            Bundle bundle = new Bundle();
            bundle.putString("talkTo", contact.getId());
            bundle.putString("name", contact.getName());

            // Disconnect any existing socket connection
            SocketCallManager manager = SocketCallManager.getInstance(requireContext());
            manager.getSocketProvider().disconnect();

            // Clear stale call data
            RuntimeData.getInstance().setCurrentCallId(null);
            RuntimeData.getInstance().setCacheCallingDestination(null);

            ContactWallet contactWallet = new ContactWallet(contact);
            boolean isOnline = RuntimeData.getInstance().isContactOnline(contactWallet);

            if(!isOnline) {
                // Socket Call Flow
                String callId = UUID.randomUUID().toString();
                Log.d(TAG, "Starting new socket call with ID: " + callId);

                // Remember call destination
                RuntimeData.getInstance().setCacheCallingDestination(contact.getId());

                bundle.putString("status", CallFragment.CallStatus.connecting.name());
                RuntimeData.getInstance().setCurrentCallId(callId);
                RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.SOCKET_IO);

                // Navigate to call fragment
                NavController controller = Navigation.findNavController(requireView());
                // Navigation here happens synchronously, before the socket call is scheduled.
                controller.navigate(R.id.action_messages_to_call, bundle);

                // Start socket call after a short delay
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // The socket call starts 500 ms after navigation, on the main looper; true asks
                // for video.
                handler.postDelayed(() -> {
                    SocketCallManager.getInstance(requireContext()).makeSocketCall(contact.getId(), true); // true = video enabled
                }, 500);

            } else {
                // Direct WebRTC Call Flow
                bundle.putString("status", CallFragment.CallStatus.calling.name());

                try {
                    Log.d(TAG, "Making smart video call to: " + contact.getId());

                    ((MainActivity) requireActivity()).makeSmartCall(contact, true);

                } catch (Exception e) {
                    Log.e(TAG, "Call failed", e);
                    AppUtils.showToast(getActivity(), "Failed to initiate call: " + e.getMessage(), false);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error initiating video call", e);
            AppUtils.showToast(getActivity(), "Error setting up call", false);
        }
    }

    /**
     * Items come from chat_actions_menu; when messages are selected, delete and copy show the
     * count, e.g. three selected gives Delete Selected (3).
     */
    private void showActionsMenu(View view) {
        PopupMenu popup = new PopupMenu(requireContext(), view);
        popup.getMenuInflater().inflate(R.menu.chat_actions_menu, popup.getMenu());

        // Update delete menu item based on selection
        if (selectedMessageCount > 0) {
            popup.getMenu().findItem(R.id.action_delete).setTitle("Delete Selected (" + selectedMessageCount + ")");
            popup.getMenu().findItem(R.id.action_copy).setTitle("Copy Selected (" + selectedMessageCount + ")");
        }

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_send_file) {
                onAddAttachments();
                return true;
            } else if (itemId == R.id.action_delete) {
                // Delete offers a choice between selection and whole conversation only when a real
                // selection exists; otherwise it goes straight to the conversation confirmation.
                if (hasSelectedMessages()) {
                    showDeleteScopeChooser();
                } else {
                    showDeleteConfirmation();
                }
                return true;
            } else if (itemId == R.id.action_copy) {
                // Copy acts on the selection when the counter is positive and otherwise copies the
                // contact's name and id.
                if (selectedMessageCount > 0) {
                    copySelectedMessages();
                } else {
                    copyContactInfo();
                }
                return true;
            } else if (itemId == R.id.action_transfer) {
                handleTransferClick();
                return true;
            } else if (itemId == R.id.action_voice_call) {
                handleVoiceCall();
                return true;
            } else if (itemId == R.id.action_video_call) {
                handleVideoCall();
                return true;
            }
            return false;
        });

        popup.show();
    }

    /**
     * Checks both the counter and the adapter's list, so a positive counter with an empty adapter
     * selection still counts as no selection.
     */
    private boolean hasSelectedMessages() {
        if (messagesAdapter == null || selectedMessageCount <= 0) {
            return false;
        }
        ArrayList<Message> selectedMessages = messagesAdapter.getSelectedMessages();
        return selectedMessages != null && !selectedMessages.isEmpty();
    }

    /**
     * Positive deletes the selection and neutral the whole conversation, each behind its own
     * confirmation; if this dialog cannot be built, the conversation confirmation is shown
     * instead.
     */
    private void showDeleteScopeChooser() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Delete Messages");
            builder.setMessage("Delete selected messages or the whole conversation?");
            builder.setPositiveButton("Delete Selected", (dialog, which) -> showDeleteSelectedConfirmation());
            builder.setNeutralButton("Delete Conversation", (dialog, which) -> showDeleteConfirmation());
            builder.setNegativeButton("Cancel", null);
            showStyledDialog(builder);
        } catch (Exception e) {
            Log.e(TAG, "Error showing delete scope chooser", e);
            showDeleteConfirmation();
        }
    }

    /**
     * The first matching rule wins: image, then file path, then TransferMessage, then keyword
     * checks on the lower-cased text; transfer keywords are tested before call keywords, so voice
     * transfer opens the transfer screen.
     */
    private void handleMessageClick(Message message) {
        if (message == null) {
            return;
        }

        try {
            if (isImageMessage(message)) {
                openImageMessage(message);
                return;
            }

            if (!TextUtils.isEmpty(message.getFilePath())) {
                openFileMessage(message);
                return;
            }

            if (message instanceof TransferMessage) {
                TransferMessage transferMessage = (TransferMessage) message;
                handleTransferMessageClick(transferMessage);
                return;
            }

            // A null text becomes empty, so none of the keyword checks below match and the tap
            // only shows a toast.
            String lowerCaseText = message.getText() == null ? "" : message.getText().toLowerCase(Locale.US);

            // TRANSFER SPECIFIC: Launch Transfer screen for crypto symbols/keywords
            if (lowerCaseText.contains("$") || lowerCaseText.contains("\ud83d\udcb5") ||
                    lowerCaseText.contains("\ud83d\udd36") || lowerCaseText.contains("\ud83d\udc8e") ||
                    lowerCaseText.contains("\u20bf") || hasWord(lowerCaseText, "sent|received|transfer")) {

                Log.d(TAG, "Transfer/crypto message detected - opening transfer screen");
                AppUtils.showToast(getActivity(), "Opening transfer screen...", false);
                handleTransferClick();
            }
            // AUDIO CALL SPECIFIC: Direct audio call for audio messages
            else if (lowerCaseText.contains("\ud83d\udcde") || hasWord(lowerCaseText, "call|audio|voice") ||
                    lowerCaseText.contains("!!!audio!!!")) {

                // Reached for the listed symbol, the whole words call, audio or voice, or the
                // marker !!!audio!!!; calling does not match because of the word boundary.
                Log.d(TAG, "Voice call message detected - making direct call");
                AppUtils.showToast(getActivity(), "Starting voice call...", false);
                handleVoiceCall();
            } else if (lowerCaseText.contains("\ud83d\udcf9") || hasWord(lowerCaseText, "video|cam") ||
                    lowerCaseText.contains("!!!video!!!")) {

                // Reached for the listed symbol, the whole words video or cam, or the marker
                // !!!video!!!; camera does not match.
                Log.d(TAG, "Video call message detected - making direct call");
                AppUtils.showToast(getActivity(), "Starting video call...", false);
                handleVideoCall();
            } else {
                AppUtils.showToast(getActivity(), "Message tapped", false);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error handling message click", e);
        }
    }

    /** Whole words only, so that "came" is no "cam" and "present" no "sent". */
    private static boolean hasWord(String text, String words) {
        // The alternatives sit in one group between word-boundary anchors, and words is used as a
        // regular expression, so callers pass plain letters joined by the bar character.
        return Pattern.compile("\\b(" + words + ")\\b").matcher(text).find();
    }

    /**
     * An image is a message with an image url and no file path, or any message whose text starts
     * with [Image], which is the text sendFile gives outgoing images.
     */
    private boolean isImageMessage(Message message) {
        if (message == null) {
            return false;
        }
        if (!TextUtils.isEmpty(message.getImageUrl()) && TextUtils.isEmpty(message.getFilePath())) {
            return true;
        }
        String text = message.getText();
        return text != null && text.startsWith("[Image]");
    }

    /**
     * The image url is preferred; the file path is only the fallback, which covers [Image]
     * messages that carry a file path instead.
     */
    private void openImageMessage(Message message) {
        String imagePath = message.getImageUrl();
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = message.getFilePath();
        }

        Log.d(TAG, "Image message detected - opening image: " + imagePath);
        openAttachment(imagePath, "image/*", "image");
    }

    private void openFileMessage(Message message) {
        String filePath = message.getFilePath();
        Log.d(TAG, "File message detected - opening file: " + message.getFileName());
        openAttachment(filePath, getMimeType(filePath), "file");
    }

    /**
     * Strings with http, https, content or file schemes are parsed as they are; anything else is a
     * local path that must exist and is turned into a content URI by FileProvider with the package
     * name plus .provider as authority. A file outside the provider's configured paths makes
     * getUriForFile throw and ends in the error toast.
     */
    private void openAttachment(String path, String mimeType, String label) {
        try {
            if (TextUtils.isEmpty(path)) {
                AppUtils.showToast(getActivity(), "Attachment path is empty", false);
                return;
            }

            Uri contentUri;

            if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("content://") || path.startsWith("file://")) {
                contentUri = Uri.parse(path);
            } else {
                File file = new File(path);

                if (!file.exists()) {
                    AppUtils.showToast(getActivity(), "File not found: " + file.getName(), false);
                    return;
                }

                contentUri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().getPackageName() + ".provider",
                        file
                );
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, mimeType);
            // Read permission is granted so the viewer app can open content URIs from this app's
            // provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                intent.setDataAndType(contentUri, "*/*");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    AppUtils.showToast(getActivity(), "No app found to open this " + label, false);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error opening " + label, e);
            AppUtils.showToast(getActivity(), "Error opening " + label + ": " + e.getMessage(), false);
        }
    }

    private String getMimeType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "*/*";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return mime != null ? mime : "*/*";
        }
        return "*/*";
    }

    /**
     * Cases 0 and 1 of the switch follow the order of the options array, so reordering one means
     * reordering the other; this dialog is shown plainly, without showStyledDialog.
     */
    private void handleMessageLongPress(Message message) {
        try {
            // Show options dialog: Copy or Delete
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Message Options");

            String[] options = {"Copy", "Delete"};
            builder.setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        copyMessageToClipboard(message);
                        break;
                    case 1:
                        deleteMessage(message);
                        break;
                }
            });

            builder.show();

        } catch (Exception e) {
            Log.e(TAG, "Error showing message options", e);
        }
    }

    /**
     * Copies only the message text; for file or image messages that is the [File] or [Image]
     * label, not the content.
     */
    private void copyMessageToClipboard(Message message) {
        try {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Message", message.getText());
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(getActivity(), "Message copied to clipboard", false);
            Log.d(TAG, "Message copied: " + message.getText());
        } catch (Exception e) {
            Log.e(TAG, "Error copying message", e);
            AppUtils.showToast(getActivity(), "Failed to copy message", false);
        }
    }

    /**
     * Removes one message by id, first from the list and then from storage through RuntimeData; a
     * message without an id is rejected with a toast before either step.
     */
    private void deleteMessage(Message message) {
        try {
            if (message == null || TextUtils.isEmpty(message.getId())) {
                AppUtils.showToast(getActivity(), "Invalid message", false);
                return;
            }

            // Delete from adapter (UI)
            messagesAdapter.deleteById(message.getId());

            // Delete from persistent storage
            RuntimeData.getInstance().deleteMessageById(message.getId());

            AppUtils.showToast(getActivity(), "Message deleted", false);
            Log.d(TAG, "Message deleted: " + message.getId());

        } catch (Exception e) {
            Log.e(TAG, "Error deleting message", e);
            AppUtils.showToast(getActivity(), "Failed to delete message", false);
        }
    }

    /**
     * The count in the dialog comes from selectedMessageCount, while the deletion itself re-reads
     * the adapter's selection when confirmed.
     */
    private void showDeleteSelectedConfirmation() {
        try {
            if (selectedMessageCount <= 0) {
                AppUtils.showToast(getActivity(), "No messages selected", false);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Delete Selected Messages");
            builder.setMessage("Delete " + selectedMessageCount + " selected message(s)?");
            builder.setPositiveButton("Delete", (dialog, which) -> deleteSelectedMessages());
            builder.setNegativeButton("Cancel", null);
            showStyledDialog(builder);
        } catch (Exception e) {
            Log.e(TAG, "Error showing delete selected confirmation", e);
        }
    }

    /**
     * The toast counts only messages whose storage deletion succeeded, while the adapter drops
     * every selected row; with three selected and one not found in storage it reports 2 and
     * removes all three.
     */
    private void deleteSelectedMessages() {
        try {
            ArrayList<Message> selectedMessages = messagesAdapter.getSelectedMessages();
            if (selectedMessages == null || selectedMessages.isEmpty()) {
                AppUtils.showToast(getActivity(), "No messages selected", false);
                return;
            }

            int deletedCount = 0;
            for (Message message : selectedMessages) {
                if (message != null && !TextUtils.isEmpty(message.getId())) {
                    if (RuntimeData.getInstance().deleteMessageById(message.getId())) {
                        deletedCount++;
                    }
                }
            }

            messagesAdapter.deleteSelectedMessages();
            messagesAdapter.unselectAllItems();
            // The counter is reset here so the next menu shows the plain Delete and Copy titles.
            selectedMessageCount = 0;
            AppUtils.showToast(getActivity(), "Deleted " + deletedCount + " message(s)", false);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting selected messages", e);
            AppUtils.showToast(getActivity(), "Failed to delete selected messages", false);
        }
    }

    private void copySelectedMessages() {
        try {
            if (selectedMessageCount <= 0) {
                AppUtils.showToast(getActivity(), "No messages selected", false);
                return;
            }

            // The adapter joins the selected messages into one text, with no custom formatter
            // passed, before the selection is cleared.
            String selectedText = messagesAdapter.getSelectedMessagesText(null, true);
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Messages", selectedText);
            clipboard.setPrimaryClip(clip);
            messagesAdapter.unselectAllItems();
            selectedMessageCount = 0;
            AppUtils.showToast(getActivity(), "Selected messages copied", false);
        } catch (Exception e) {
            Log.e(TAG, "Error copying selected messages", e);
            AppUtils.showToast(getActivity(), "Failed to copy selected messages", false);
        }
    }

    /**
     * Needs a chat id; on confirmation it deletes stored messages for friendId, empties the list
     * and selection, clears unread state, refreshes the contacts list and reports the count
     * RuntimeData returned.
     */
    private void showDeleteConfirmation() {
        try {
            if (TextUtils.isEmpty(friendId)) {
                AppUtils.showToast(getActivity(), "Invalid conversation", false);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Delete Conversation");
            builder.setMessage("Are you sure you want to delete all messages in this conversation?");

            builder.setPositiveButton("Delete", (dialog, which) -> {
                // Delete all messages in this conversation
                int deletedCount = RuntimeData.getInstance().deleteMessagesForChat(friendId);

                // Clear the adapter
                messagesAdapter.clear();
                messagesAdapter.unselectAllItems();
                selectedMessageCount = 0;

                RuntimeData.getInstance().clearAllUnreadForContact(friendId);
                notifyContactsListRefresh();

                AppUtils.showToast(getActivity(), "Conversation deleted (" + deletedCount + " messages)", false);
            });

            builder.setNegativeButton("Cancel", null);

            showStyledDialog(builder);

        } catch (Exception e) {
            Log.e(TAG, "Error showing delete confirmation", e);
        }
    }

    /**
     * Show styled dialog with theme colors
     */
    private void showStyledDialog(AlertDialog.Builder builder) {
        // Colours are applied in the show listener because AlertDialog creates its buttons only
        // when shown; the null checks cover dialogs without a given button, such as one with no
        // neutral button.
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(d -> {
            int primaryColor = ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark);

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(primaryColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(primaryColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(primaryColor);
            }
        });

        dialog.show();
    }

    /**
     * Copies two lines, Name: followed by the contact name and ID: followed by friendId; a null
     * contact ends in the failure toast through the catch.
     */
    private void copyContactInfo() {
        try {
            String info = "Name: " + contact.getName() + "\nID: " + friendId;
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Contact Info", info);
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(getActivity(), "Contact info copied", false);
        } catch (Exception e) {
            Log.e(TAG, "Error copying contact info", e);
            AppUtils.showToast(getActivity(), "Failed to copy", false);
        }
    }

    /**
     * Shows amount and crypto symbol in a toast, then opens the same transfer screen as the menu
     * item.
     */
    private void handleTransferMessageClick(TransferMessage transferMessage) {
        try {
            String transferDetails = transferMessage.getDisplayText();
            AppUtils.showToast(getActivity(),
                    "Transfer: " + transferMessage.getAmount() + " " +
                            transferMessage.getCryptoType().getSymbol(), false);

            Log.d(TAG, "Transfer message clicked: " + transferDetails);

            // Also open Transfer screen for transfer messages
            handleTransferClick();

        } catch (Exception e) {
            Log.e(TAG, "Error handling transfer message click", e);
        }
    }

    /**
     * Without a contact there is nothing to pass to ReactNavigationHelper, so it stops with a
     * toast.
     */
    private void handleTransferClick() {
        try {
            Log.d(TAG, "Transfer button clicked - launching TransferScreen with contact: " +
                    (contact != null ? contact.getName() : "null"));

            if (contact == null) {
                AppUtils.showToast(getActivity(), "No contact information available", false);
                return;
            }

            // Launch the React Native Transfer screen via UniversalReactActivity
            chat.beagle.ui.universal.ReactNavigationHelper.navigateToTransfer(
                    requireActivity(),
                    contact
            );

            Log.d(TAG, "Successfully launched TransferScreen via UniversalReactActivity");

        } catch (Exception e) {
            Log.e(TAG, "Error launching Transfer screen", e);
            AppUtils.showToast(getActivity(), "Error opening Transfer screen", false);
        }
    }

    /**
     * Opens the system picker for any type; the chosen URI arrives in onActivityResult under
     * PICK_FILE_REQUEST_CODE.
     */
    @Override
    public void onAddAttachments() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without data or URI are ignored.
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                sendFile(uri);
            }
        }
    }

    /**
     * Runs on a new thread: read the picked content, check size and carrier readiness, pack it,
     * send it through the carrier with ExpressNodeClient as fallback, then on the UI thread save a
     * local copy and add the outgoing message. Each early exit reports through a toast on the UI
     * thread.
     */
    private void sendFile(Uri uri) {
        new Thread(() -> {
            try {
                String fileName = getFileName(uri);
                // A missing name becomes unknown_file, which is then used for packing, the local
                // copy and the message label.
                if (fileName == null) fileName = "unknown_file";

                InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                // With 16384-byte chunks, 320 reads fill exactly 5,242,880 bytes, the 5 MiB limit.
                byte[] data = new byte[16384];
                // Reading stops once past the 5MB limit checked below.
                while (buffer.size() <= 5 * 1024 * 1024 && (nRead = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                inputStream.close();
                buffer.flush();
                byte[] fileBytes = buffer.toByteArray();
                final String finalFileName = fileName;

                Log.d(TAG, "Preparing file send: name=" + finalFileName + ", bytes=" + fileBytes.length);
                // Limit to 5MB
                if (fileBytes.length > 5 * 1024 * 1024) { 
                    // A 6 MiB file makes one more read to 5,259,264 bytes and is rejected here; a
                    // file of exactly 5,242,880 bytes reaches end of stream and passes, since only
                    // lengths above the limit fail.
                    requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "File too large (max 5MB)", false));
                    return;
                }

                // Nothing is sent while the carrier is not ready; unlike text messages, files get
                // no push fallback.
                if(!RuntimeData.getInstance().isCarrierReady()) {
                    requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Carrier not ready", false));
                    return;
                }

                // Group chats with an image-like file name get a text payload from
                // packIosFileModelMessage; everything else is sent as the byte payload from
                // packFilePayload, and a null from either packer stops the send.
                final boolean isGroup = isLikelyGroupAddress(friendId);
                final boolean useGroupImageMessage = isGroup && CarrierFileHelper.isLikelyImageFilename(finalFileName);
                byte[] payload = null;
                String groupImagePayload = null;
                if (useGroupImageMessage) {
                    groupImagePayload = CarrierFileHelper.packIosFileModelMessage(finalFileName, fileBytes);
                    if (groupImagePayload == null) {
                        requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Unable to pack image message", false));
                        return;
                    }
                } else {
                    payload = CarrierFileHelper.packFilePayload(finalFileName, fileBytes);
                    if (payload == null) {
                        requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Unable to pack file", false));
                        return;
                    }
                }
                
                Carrier carrier = CarrierClient.getInstance(requireContext()).getCarrier();
                String myId = carrier.getUserId();
                // compareAndSet on these flags lets the status toast and the error fallback each
                // run at most once, however many receipts arrive.
                final java.util.concurrent.atomic.AtomicBoolean errorHandled = new java.util.concurrent.atomic.AtomicBoolean(false);
                final java.util.concurrent.atomic.AtomicBoolean stateToastShown = new java.util.concurrent.atomic.AtomicBoolean(false);

                org.elastos.carrier.FriendMessageReceiptHandler receiptHandler = (messageId, state) -> {
                    Log.d(TAG, "File send state: " + state + " for " + finalFileName);
                    // Only the first receipt state is shown as a toast; later states are only
                    // logged.
                    if (stateToastShown.compareAndSet(false, true)) {
                        requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "File status: " + state.name(), false));
                    }

                    // Offline delivery is logged and needs no fallback.
                    if (state == ReceiptState.DeliveredAsOffline) {
                        Log.i(TAG, "File stored on Express Node for offline delivery");
                        return;
                    }

                    // On Error a byte payload is uploaded through ExpressNodeClient with carrier,
                    // recipient, own id, name and bytes; a group image text payload has no
                    // fallback and is only logged.
                    if (state == ReceiptState.Error) {
                        if (errorHandled.compareAndSet(false, true)) {
                            if (useGroupImageMessage) {
                                Log.w(TAG, "Group image text payload delivery failed: " + finalFileName);
                            } else {
                                Log.w(TAG, "Carrier delivery failed, posting to Express Node");
                                boolean uploaded = ExpressNodeClient.sendFileToExpressNode(carrier, friendId, myId, finalFileName, fileBytes);
                                if (!uploaded) {
                                    requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Express upload failed", false));
                                }
                            }
                        }
                    }
                };

                try {
                    requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Sending file...", false));
                    // The two calls differ by payload type: a String for the group image message,
                    // a byte array for a packed file.
                    if (useGroupImageMessage) {
                        carrier.sendFriendMessage(friendId, groupImagePayload, receiptHandler);
                    } else {
                        carrier.sendFriendMessage(friendId, payload, receiptHandler);
                    }
                } catch (Exception e) {
                    // A throwing group image send goes on to the outer catch and its Send failed
                    // toast; a throwing byte send first tries the ExpressNodeClient upload and
                    // rethrows only if that upload also fails.
                    if (useGroupImageMessage) {
                        Log.e(TAG, "Carrier group image send failed", e);
                        throw e;
                    } else {
                        Log.e(TAG, "Carrier send failed, trying manual fallback", e);
                        boolean uploaded = ExpressNodeClient.sendFileToExpressNode(carrier, friendId, myId, finalFileName, fileBytes);
                        if (!uploaded) throw e;
                    }
                }

                // Runs once the send call has returned, not when a receipt arrives, so File sent
                // and the local message appear even if a later receipt reports Error.
                requireActivity().runOnUiThread(() -> {
                    try {
                        // The copy goes to the app's external downloads directory, created when
                        // missing; if that directory is null, the File built below is just the
                        // bare name.
                        File directory = requireContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                        if (directory != null && !directory.exists()) {
                            directory.mkdirs();
                        }

                        // Only the name's last part, so the copy stays in the download folder.
                        File file = new File(directory, new File(finalFileName).getName());
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(fileBytes);
                        }

                        // The text is [Image] for image-like names, which isImageMessage
                        // recognises, or [File] plus the name; images carry the saved path as
                        // their image, other files a FileModel with path, name and a formatted
                        // size.
                        String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
                        String selfId = CarrierClient.getInstance(requireContext()).getCarrier().getUserId();
                        boolean isImage = CarrierFileHelper.isLikelyImageFilename(finalFileName);
                        Message msg = new Message(id, new User(selfId, "Me", null, true), isImage ? "[Image]" : ("[File] " + finalFileName));
                        msg.setChatAt(friendId);
                        
                        if (isImage) {
                            msg.setImage(new Message.Image(file.getAbsolutePath()));
                        } else {
                            String sizeStr = Formatter.formatFileSize(requireContext(), fileBytes.length);
                            msg.setFileModel(new Message.FileModel(file.getAbsolutePath(), finalFileName, sizeStr));
                        }
                        
                        // Shown and saved on the UI thread, here through RuntimeData directly
                        // rather than saveMessage.
                        messagesAdapter.addToStart(msg, true);
                        RuntimeData.getInstance().saveMessage(msg);
                        
                        AppUtils.showToast(getActivity(), "File sent", false);
                        
                    } catch (Exception ex) {
                        Log.e(TAG, "Error updating UI", ex);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                requireActivity().runOnUiThread(() -> AppUtils.showToast(getActivity(), "Send failed: " + e.getMessage(), false));
            }
        }).start();
    }

    /**
     * Delegates to RuntimeData's group id check, as isLikelyGroupChat does.
     */
    private boolean isLikelyGroupAddress(String chatId) {
        return RuntimeData.getInstance().isLikelyGroupChatId(chatId);
    }

    // Helper method to extract file name from URI
    private String getFileName(Uri uri) {
        // Content URIs are asked for their display name; when that is missing, or for other
        // schemes, the last path segment is used, e.g. /docs/notes.txt gives notes.txt, and a path
        // without a slash is returned whole.
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    @Override
    public void onStartTyping() {
        // Typing events are only logged with their status strings; nothing is sent to the contact.
        Log.v("Typing listener", getString(R.string.start_typing_status));
    }

    @Override
    public void onStopTyping() {
        Log.v("Typing listener", getString(R.string.stop_typing_status));
    }

    private void loadMessage() {
        try {
            // Stored messages for friendId get the same group rewriting and avatars as incoming
            // ones, then are added one by one; each addToStart puts its message at the newest end,
            // so the last item of the loaded list ends up newest.
            ArrayList<Message> messages = RuntimeData.getInstance().loadMessage(friendId);
            if(messages != null && !messages.isEmpty()) {
                Iterator<Message> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    sanitizeLegacyGroupForwardText(message);
                    ensureGroupAvatar(message);
                    requireActivity().runOnUiThread(() -> messagesAdapter.addToStart(message, true));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadMessage: ", e);
        }
    }

    /**
     * Matches a header line of a name and a bracketed id, then a newline and a body, e.g. Ann (u7)
     * then hello on the next line; only the body is captured.
     */
    private static final Pattern INLINE_SENDER_PATTERN = Pattern.compile("^[^\\n]+\\s\\([^\\n]+\\)\\n(.+)$", Pattern.DOTALL);
    /**
     * Same shape as the pattern above but capturing name, id and body separately, e.g. Ann, u7 and
     * hello; DOTALL lets the body span several lines.
     */
    private static final Pattern INLINE_SENDER_WITH_ID_PATTERN = Pattern.compile("^([^\\n]+)\\s\\(([^\\n]+)\\)\\n(.+)$", Pattern.DOTALL);
    /**
     * A leading sender token of letters, digits, underscores, dots, slashes or hyphens followed by
     * a colon, e.g. bob.k: hi gives bob.k and hi; a name with a space, such as Bob K: hi, does not
     * match.
     */
    private static final Pattern LEGACY_PREFIX_PATTERN = Pattern.compile("^\\s*([\\w./-]+):\\s*(.+)$", Pattern.DOTALL);
    /**
     * A bracketed timestamp at the very end, optionally on its own line, with a year starting 20,
     * one- or two-digit month, day and hour, and two-digit minutes and seconds.
     */
    private static final Pattern TRAILING_GROUP_TIMESTAMP_PATTERN = Pattern.compile("\\n?\\[(20\\d{2}-\\d{1,2}-\\d{1,2}\\s+\\d{1,2}:\\d{2}:\\d{2})\\]\\s*$");

    /**
     * Extracts sender metadata embedded in group message text and
     * cleans up the message body.
     */
    private void sanitizeLegacyGroupForwardText(Message message) {
        // Only messages judged to be group messages are rewritten: a trailing timestamp is
        // stripped, then the name-and-id header, the legacy prefix and the header without id are
        // tried in turn and the first match wins. E.g. Ann (u7), a newline, hi and a bracketed
        // timestamp become text hi with sender id u7 and name Ann.
        if (message == null || message.getUser() == null) return;

        String chatId = message.getChatAt();
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        String originalText = message.getText();
        // The group check runs on the original text, so a name-and-id header alone makes a
        // direct-chat message count as a group message.
        if (!shouldTreatAsGroupMessage(message, originalText)) {
            return;
        }

        if (TextUtils.isEmpty(originalText)) {
            return;
        }

        String text = stripTrailingGroupTimestamp(originalText);
        // The text is kept without its timestamp even when none of the patterns below match.
        message.setText(text);

        Matcher withIdMatcher = INLINE_SENDER_WITH_ID_PATTERN.matcher(text);
        if (withIdMatcher.matches()) {
            String senderName = withIdMatcher.group(1).trim();
            String senderId = withIdMatcher.group(2).trim();
            // An id that trims to empty falls back to a synthetic id built from the group id and
            // the name.
            if (!TextUtils.isEmpty(senderId)) {
                message.getUser().setId(senderId);
            } else if (!TextUtils.isEmpty(senderName)) {
                message.getUser().setId(buildSyntheticSenderId(chatId, senderName));
            }
            if (!TextUtils.isEmpty(senderName)) {
                message.getUser().setName(senderName);
            }
            String body = withIdMatcher.group(3).trim();
            message.setText(stripTrailingGroupTimestamp(body));
            return;
        }

        // Only while the group itself is the sender: a message already attributed keeps its text.
        Matcher legacyPrefixMatcher = LEGACY_PREFIX_PATTERN.matcher(text);
        // The prefix becomes both the display name and, through buildSyntheticSenderId, the sender
        // id, e.g. prefix bob in chat g gives g#bob.
        if (legacyPrefixMatcher.matches() && TextUtils.equals(chatId, message.getUser().getId())) {
            String senderPrefix = legacyPrefixMatcher.group(1).trim();
            String body = stripTrailingGroupTimestamp(legacyPrefixMatcher.group(2).trim());
            if (!TextUtils.isEmpty(senderPrefix)) {
                message.getUser().setName(senderPrefix);
                message.getUser().setId(buildSyntheticSenderId(chatId, senderPrefix));
            }
            message.setText(body);
            return;
        }

        // Last case: the header is dropped and the sender stays as it is.
        Matcher matcher = INLINE_SENDER_PATTERN.matcher(text);
        if (matcher.matches()) {
            String body = matcher.group(1).trim();
            message.setText(stripTrailingGroupTimestamp(body));
        }
    }

    private void ensureGroupAvatar(Message message) {
        // Gives group senders a stable id and picture: an empty sender id becomes the group id, a
        // message sent as the group with a legacy prefix gets the prefix as name and a synthetic
        // id, and an empty or default picture is replaced by one derived from the final sender id.
        // The text is not changed here.
        if (message == null || message.getUser() == null) return;

        String chatId = message.getChatAt();
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (!shouldTreatAsGroupMessage(message, message.getText())) {
            return;
        }

        String senderId = message.getUser().getId();
        if (TextUtils.isEmpty(senderId)) {
            senderId = chatId;
            message.getUser().setId(senderId);
        }

        if (TextUtils.equals(chatId, senderId)) {
            String text = message.getText();
            if (!TextUtils.isEmpty(text)) {
                Matcher matcher = LEGACY_PREFIX_PATTERN.matcher(text);
                if (matcher.matches()) {
                    String senderName = matcher.group(1).trim();
                    if (!TextUtils.isEmpty(senderName)) {
                        message.getUser().setName(senderName);
                        senderId = buildSyntheticSenderId(chatId, senderName);
                        message.getUser().setId(senderId);
                    }
                }
            }
        }

        String avatar = message.getUser().getAvatar();
        if (TextUtils.isEmpty(avatar)
                || avatar.contains("/punks/image/0")
                || avatar.endsWith("cryptopunk0000.png")) {
            message.getUser().setAvatar(buildDeterministicAvatarUrl(senderId));
        }
    }

    private String buildDeterministicAvatarUrl(String userId) {
        // The index is the hashCode of the trimmed, lower-cased id masked to its low 31 bits and
        // taken modulo 10000, padded to four digits; e.g. A with a trailing space becomes a, hash
        // 97, index 0097. An empty id gets index 0000, which ensureGroupAvatar treats as a default
        // to replace.
        if (TextUtils.isEmpty(userId)) {
            return "https://www.larvalabs.com/cryptopunks/cryptopunk0000.png";
        }
        long hash = userId.trim().toLowerCase().hashCode() & 0x7fffffffL;
        int index = (int) (hash % 10000L);
        return "https://www.larvalabs.com/cryptopunks/cryptopunk" + String.format(Locale.US, "%04d", index) + ".png";
    }

    private boolean shouldTreatAsGroupMessage(Message message, String sourceText) {
        // A message counts as group when its chat id looks like a group id, when its sender is
        // set, differs from the chat id and is not the local user (or the local id is unknown), or
        // when its text has a name-and-id header. A direct message has sender equal to chat id and
        // an own message sender equal to the local id, so neither passes the second test.
        if (message == null) {
            return false;
        }

        String chatId = message.getChatAt();
        if (TextUtils.isEmpty(chatId)) {
            return false;
        }

        if (isLikelyGroupChat(chatId)) {
            return true;
        }

        String senderId = message.getUser() != null ? message.getUser().getId() : null;
        String myId = RuntimeData.getInstance().getUserId();
        if (!TextUtils.isEmpty(senderId) && !TextUtils.equals(senderId, chatId)) {
            if (TextUtils.isEmpty(myId) || !TextUtils.equals(senderId, myId)) {
                return true;
            }
        }

        return !TextUtils.isEmpty(sourceText) && INLINE_SENDER_WITH_ID_PATTERN.matcher(sourceText).matches();
    }

    private boolean isLikelyGroupChat(String chatId) {
        return RuntimeData.getInstance().isLikelyGroupChatId(chatId);
    }

    private String buildSyntheticSenderId(String chatId, String senderName) {
        // Lower-cases the trimmed name, turns each run of other characters into one underscore and
        // prefixes the chat id and #; e.g. Ann (2) in chat g gives g#ann_2_, a name of only
        // symbols gives g#_, and an empty or null name gives g#unknown.
        String base = senderName == null ? "" : senderName.trim().toLowerCase();
        base = base.replaceAll("[^a-z0-9._-]+", "_");
        return chatId + "#" + (TextUtils.isEmpty(base) ? "unknown" : base);
    }

    private String stripTrailingGroupTimestamp(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // Cuts the text where the timestamp match begins and trims the rest; empty text, or text
        // without a trailing timestamp, is returned as it is.
        Matcher matcher = TRAILING_GROUP_TIMESTAMP_PATTERN.matcher(text);
        if (!matcher.find()) {
            return text;
        }

        return text.substring(0, matcher.start()).trim();
    }

    private void saveMessage(Message message) {
        // Null-safe wrapper around RuntimeData.saveMessage used by the send and receive paths.
        if (message == null) return;
        RuntimeData.getInstance().saveMessage(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers this instance in INSTANCE and as RuntimeData's current fragment on every
        // resume, so it is the one found again after returning from another screen.
        INSTANCE = this;
        // Register as the current fragment
        RuntimeData.getInstance().setCurrentFragment(this);
        Log.d(TAG, "MessagesFragment resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the registration only if it still points here, so a fragment that registered
        // after this one stays registered.
        if (RuntimeData.getInstance().getCurrentFragment() == this) {
            Log.d(TAG, "onPause: clear current fragment");
            RuntimeData.getInstance().setCurrentFragment(null);
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        // Called by the adapter because initAdapter enabled selection mode with this fragment as
        // listener.
        selectedMessageCount = count;
    }

    public void handleIncomingCall(String callerId, String callId) {
        // Opens the call screen in invite state for callerId and stores callId as the current
        // call; nothing happens when the fragment is detached, and a navigation failure is only
        // logged.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            Bundle bundle = new Bundle();
            bundle.putString("talkTo", callerId);
            bundle.putString("status", CallFragment.CallStatus.invite.name());

            // Set current call ID
            RuntimeData.getInstance().setCurrentCallId(callId);

            try {
                NavController controller = Navigation.findNavController(requireView());
                controller.navigate(R.id.action_messages_to_call, bundle);
            } catch (Exception e) {
                Log.e(TAG, "Navigation failed", e);
            }
        });
    }

    /**
     * Notify contacts list to refresh and remove unread indicators
     */
    private void notifyContactsListRefresh() {
        try {
            // Only a hosting MainActivity can refresh its recent-conversation view; any other host
            // is skipped.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                // Refresh the recent messages view to remove unread badges
                mainActivity.runOnUiThread(() -> {
                    try {
                        mainActivity.refreshRecentView();
                    } catch (Exception e) {
                        Log.e(TAG, "Error refreshing contacts view", e);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error notifying contacts list refresh", e);
        }
    }
}
