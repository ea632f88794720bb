package chat.beagle.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.TestSupport.Peer;
import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.modules.TransferModule;
import chat.beagle.ui.reactnative.ReactNativeActivity;
import chat.beagle.ui.reactnative.ReactNativeFragment;
import chat.beagle.ui.transfer.TransferFragment;
import chat.beagle.ui.universal.ReactNavigationHelper;
import chat.beagle.util.CarrierFileHelper;

import com.facebook.react.ReactRootView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elastos.carrier.Carrier;
import org.elastos.carrier.UserInfo;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.ExpressNode;
import stubs.servers.PushServer;

/** J8-J15, J18, J19, J21, J34, J35, J59: the chat screens and React hosts, with a peer node. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer push;
    private ExpressNode express;
    private MainActivity activity;
    private Carrier node;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        push = new PushServer().start(0);
        express = new ExpressNode().start(0);
        // Both servers' URLs go into the config before MainActivity is built.
        WebRTCApplication.getConfig().put("pushServer", push.url()).put("expressNode", express.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        node = CarrierClient.getInstance(app).getCarrier();
        peer = new Peer();
        peer.befriend();
        // Tests send right away, so they wait for the app to count Carrier ready.
        TestSupport.waitUntil(() -> RuntimeData.getInstance().isCarrierReady());
    }

    @After
    public void tearDown() {
        push.stop();
        express.stop();
        // The peer node is ended here too; some tests kill it earlier.
        peer.node.kill();
    }

    /** Finds the shown row holding the text. */
    private static View row(RecyclerView list, String text) {
        // Without a measure and layout pass the list has no child rows to search.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so part of a
            // row's text finds it.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        // Only rows currently laid out are searched. Null means not shown yet.
        return null;
    }

    private static void type(View screen, String text) {
        ViewGroup input = screen.findViewById(R.id.input);
        ((EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
    }

    private MessagesFragment openChat() {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.navigation_contacts);
        TestSupport.waitUntil(() -> activity.findViewById(R.id.contact_list_view) != null);
        // Opens the chat the way a user would, by tapping the peer's contact row.
        row(activity.findViewById(R.id.contact_list_view), peer.id()).performClick();
        TestSupport.waitUntil(() -> MessagesFragment.INSTANCE != null && MessagesFragment.INSTANCE.isResumed());
        return MessagesFragment.INSTANCE;
    }

    private RecyclerView list(MessagesFragment chat) {
        return chat.requireView().findViewById(R.id.messagesList);
    }

    private View shown(MessagesFragment chat, String text) {
        View[] found = new View[1];
        // The array carries the found row out of the lambda.
        TestSupport.waitUntil(() -> (found[0] = row(list(chat), text)) != null);
        return found[0];
    }

    private void menu(MessagesFragment chat, int item) {
        ViewGroup bar = chat.requireView().findViewById(R.id.titleBar_messages);
        ((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * The actions menu opens the system picker; the picked file comes back as its result, as a
     * content:// URI from the app's FileProvider.
     */
    private void sendFile(MessagesFragment chat, String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        menu(chat, R.id.action_send_file);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result is delivered against the picker intent the menu started.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(FileProvider.getUriForFile(app, "chat.beagle.provider", file)));
    }

    /** Dialog buttons answer through the main looper. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press selects the message; its options dialog is left unanswered. */
    private void select(MessagesFragment chat, String text) {
        shown(chat, text).performLongClick();
        // Dismissing leaves the message selected.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private List<String> saved() {
        List<String> texts = new ArrayList<>();
        for (Message m : RuntimeData.getInstance().loadMessage(peer.id())) texts.add(m.getText());
        return texts;
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first clip item.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void closedChatCountsUnreadThenOpeningLoadsHistoryAndClearsIt() throws Exception {
        peer.node.sendFriendMessage(node.getUserId(), "while away", null);
        // While the chat is closed, each incoming text raises the unread count by one.
        TestSupport.waitUntil(() -> RuntimeData.getInstance().getContactWallet(peer.id()).getUnreadCount() == 1);
        // A text sent from the friend's JS side comes as an invite request.
        peer.node.inviteFriend(node.getUserId(), "from js", (from, status, reason, data) -> { });
        TestSupport.waitUntil(() -> RuntimeData.getInstance().getContactWallet(peer.id()).getUnreadCount() == 2);
        // Both texts are stored in arrival order.
        assertEquals(List.of("while away", "from js"), saved());

        MessagesFragment chat = openChat();
        shown(chat, "while away");
        // Opening the chat clears the unread count.
        assertEquals(0, RuntimeData.getInstance().getContactWallet(peer.id()).getUnreadCount());
    }

    @Test
    public void sentTextIsEchoedSavedReceivedAndPushedWhenNotDelivered() throws Exception {
        MessagesFragment chat = openChat();
        type(chat.requireView(), "hello peer");
        shown(chat, "hello peer");
        // The payload bytes of onFriendMessage are at index 3.
        assertEquals("hello peer", new String((byte[]) peer.await("onFriendMessage")[3], StandardCharsets.UTF_8));
        assertEquals(List.of("hello peer"), saved());
        // A delivered text sends no push.
        assertTrue(push.pushesFor(peer.id()).isEmpty());

        // With the peer gone, the text goes out as a push. Its body is the text and its data is
        // this user's id.
        peer.node.kill();
        type(chat.requireView(), "are you there");
        TestSupport.waitUntil(() -> !push.pushesFor(peer.id()).isEmpty());
        Map<String, Object> note = push.pushesFor(peer.id()).get(0);
        assertEquals("are you there", note.get("body"));
        assertEquals(node.getUserId(), note.get("data"));

        // This node loses its connection while the app still counts it ready: the send throws,
        // the text is kept and pushed.
        TestSupport.field(Carrier.class, "ready").set(node, false);
        type(chat.requireView(), "still here");
        TestSupport.waitUntil(() -> push.pushesFor(peer.id()).size() == 2);
        assertEquals("still here", push.pushesFor(peer.id()).get(1).get("body"));
        assertEquals(List.of("hello peer", "are you there", "still here"), saved());
    }

    @Test
    public void textFromThePeerShowsInTheOpenChat() throws Exception {
        MessagesFragment chat = openChat();
        peer.node.sendFriendMessage(node.getUserId(), "hi there", null);
        shown(chat, "hi there");
        assertEquals(List.of("hi there"), saved());
        assertEquals(0, RuntimeData.getInstance().getContactWallet(peer.id()).getUnreadCount());
    }

    @Test
    public void groupTextKeepsItsSenderAndTextWhenTheChatOpensAgain() throws Exception {
        // Marks the peer as a group. The first line of a group text names the sender and the
        // bubble shows the rest.
        RuntimeData.getInstance().markKnownGroupChatId(peer.id());
        for (int i = 0; i < 2; i++) {
            MessagesFragment chat = openChat();
            // Sent only on the first pass; the second pass sees it come back from history.
            if (i == 0) peer.node.sendFriendMessage(node.getUserId(), "Ann (u1)\nnote: buy milk", null);
            ArrayList<View> found = new ArrayList<>();
            shown(chat, "buy milk").findViewsWithText(found, "buy milk", View.FIND_VIEWS_WITH_TEXT);
            // The sender line is not part of the shown text.
            assertEquals("note: buy milk", ((TextView) found.get(0)).getText().toString());
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigateUp();
        }
    }

    @Test
    public void tapOnAPlainTextStartsNoCall() throws Exception {
        MessagesFragment chat = openChat();
        peer.node.sendFriendMessage(node.getUserId(), "I came by", null);
        shown(chat, "I came by").performClick();
        // A tap on a plain text only shows a toast.
        assertEquals("Message tapped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarTapShowsTheSender() throws Exception {
        UserInfo me = peer.node.getSelfInfo();
        me.setName("Pat");
        peer.node.setSelfInfo(me);
        // The name must reach RuntimeData before the chat opens, or the toast shows the old name.
        TestSupport.waitUntil(() -> "Pat".equals(RuntimeData.getInstance().getContactName(peer.id())));
        MessagesFragment chat = openChat();
        peer.node.sendFriendMessage(node.getUserId(), "tap me", null);
        shown(chat, "tap me").findViewById(R.id.messageUserAvatar).performClick();
        assertEquals("Pat\n" + peer.id(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileAndImageArePackedSentAndOpenedOnTap() throws Exception {
        MessagesFragment chat = openChat();
        sendFile(chat, "notes.txt", "some notes".getBytes());
        // unpackPayload reverses packFilePayload and gives back the name and bytes.
        CarrierFileHelper.FileObject got = CarrierFileHelper.unpackPayload((byte[]) peer.await("onFriendMessage")[3]);
        assertEquals("notes.txt", got.filename);
        assertEquals("some notes", new String(got.data));
        // File rows are labelled "[File] name". A tap opens an ACTION_VIEW through the provider.
        shown(chat, "[File] notes.txt").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("chat.beagle.provider", view.getData().getAuthority());
        assertEquals("some notes", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        sendFile(chat, "pic.png", new byte[]{1, 2, 3});
        assertEquals("pic.png", CarrierFileHelper.unpackPayload((byte[]) peer.await("onFriendMessage")[3]).filename);
        // A .png name gives an "[Image]" row with its image view shown.
        View image = shown(chat, "[Image]").findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        // History keeps the row labels, not the file contents.
        assertEquals(List.of("[File] notes.txt", "[Image]"), saved());
    }

    @Test
    public void imageToAKnownGroupGoesAsTheIosModelJson() throws Exception {
        RuntimeData.getInstance().markKnownGroupChatId(peer.id());
        MessagesFragment chat = openChat();
        sendFile(chat, "team.jpg", new byte[]{9, 8});
        // To a known group, "team.jpg" goes as JSON with fileName "team", fileExtension ".jpg" and
        // type "image".
        JSONObject model = new JSONObject(new String((byte[]) peer.await("onFriendMessage")[3], StandardCharsets.UTF_8));
        assertEquals("team", model.getString("fileName"));
        assertEquals(".jpg", model.getString("fileExtension"));
        assertEquals("image", model.getString("type"));
    }

    @Test
    public void fileToANonFriendGoesToTheExpressNode() throws Exception {
        MessagesFragment chat = openChat();
        // Removed after the chat is open, so the send finds the peer no longer a friend.
        node.removeFriend(peer.id());
        sendFile(chat, "late.txt", "later".getBytes());
        TestSupport.waitUntil(() -> !express.posts().isEmpty());
        ExpressNode.Post post = express.posts().get(0);
        assertEquals(peer.id(), post.receiverId());
        assertEquals(node.getUserId(), post.messageId());
        // The express node gets the peer as receiver, this user's id as messageId, and the packed
        // payload as body.
        assertEquals("late.txt", CarrierFileHelper.unpackPayload(post.body()).filename);
    }

    @Test
    public void fileFromThePeerShowsInTheOpenChat() throws Exception {
        MessagesFragment chat = openChat();
        // An inbound file is written under external Downloads by its own name.
        peer.node.sendFriendMessage(node.getUserId(), CarrierFileHelper.packFilePayload("in.txt", "inbound".getBytes()), null);
        shown(chat, "[File] in.txt");
        assertEquals(List.of("[File] in.txt"), saved());
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "in.txt");
        assertEquals("inbound", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void longPressCopiesOrDeletes() throws Exception {
        MessagesFragment chat = openChat();
        type(chat.requireView(), "keep me");
        shown(chat, "keep me").performLongClick();
        // In the long-press dialog, item 0 copies and item 1 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("keep me", clipboard());

        shown(chat, "keep me").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void menuCopiesAndDeletesSelectedOrAll() throws Exception {
        MessagesFragment chat = openChat();
        menu(chat, R.id.action_copy);
        // With nothing selected, copy takes the contact's name and id. The name is the id here
        // because none was set.
        assertEquals("Name: " + peer.id() + "\nID: " + peer.id(), clipboard());

        type(chat.requireView(), "first");
        type(chat.requireView(), "second");
        select(chat, "first");
        menu(chat, R.id.action_delete);
        // With a message selected, delete takes two confirmations and removes only that message.
        confirm();
        confirm();
        assertEquals(List.of("second"), saved());
        select(chat, "second");
        menu(chat, R.id.action_copy);
        assertEquals("second", clipboard());

        menu(chat, R.id.action_delete);
        // This delete takes one confirmation and empties the chat.
        confirm();
        assertTrue(saved().isEmpty());
        assertEquals(0, list(chat).getAdapter().getItemCount());
    }

    @Test
    public void transferActionMountsTransferScreenWithTheContact() throws Exception {
        MessagesFragment chat = openChat();
        menu(chat, R.id.action_transfer);
        // The transfer screen mounts as a fragment tagged "react_TransferScreen".
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("react_TransferScreen") != null);
        ReactRootView root = (ReactRootView) activity.getSupportFragmentManager()
                .findFragmentByTag("react_TransferScreen").requireView();
        assertEquals("TransferScreen", root.getModuleName());
        assertEquals(peer.id(), root.getAppProperties().getString("contactId"));
        assertEquals(node.getUserId(), root.getAppProperties().getString("carrierUserId"));
        assertEquals(peer.id(), new JSONObject(root.getAppProperties().getString("contactWallet")).getString("contactId"));

        // It opens the recommended contacts and comes back: a new view, and its back still closes it.
        ReactNavigationHelper.navigateToRecommendedContacts(activity);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Coming back gives the screen a new view, and the first root view is unmounted.
        assertNull(root.getModuleName());
        // Back from the React side closes the screen through the module's current fragment.
        TransferModule.getCurrentTransferFragment().goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("react_TransferScreen"));
    }

    @Test
    public void reactHostsMountTheirComponents() throws Exception {
        ContactWallet contact = RuntimeData.getInstance().getContactWallet(peer.id());
        Fragment transfer = TransferFragment.newInstance(contact);
        // commitNow so the view exists right away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, transfer).commitNow();
        Bundle props = ((ReactRootView) transfer.requireView()).getAppProperties();
        assertEquals("TransferScreen", ((ReactRootView) transfer.requireView()).getModuleName());
        assertEquals(peer.id(), new JSONObject(props.getString("contactWalletJson")).getString("contactId"));
        // Its props carry the contact as JSON and this node's address.
        assertEquals(node.getAddress(), props.getString("carrierAddress"));

        ReactRootView first = (ReactRootView) transfer.requireView();
        Fragment assets = ReactNativeFragment.newInstance("AssetsScreen", props);
        // The props passed in reach the mounted component.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, assets).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(peer.id(), ((ReactRootView) assets.requireView()).getAppProperties().getString("contactId"));
        // Back to the transfer screen: its new view replaces the first, which is unmounted.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNull(first.getModuleName());

        // The activity host mounts its component's root view as the first child of content.
        Intent intent = new Intent(app, ReactNativeActivity.class).putExtra(ReactNativeActivity.EXTRA_COMPONENT_NAME, "AssetsScreen");
        ViewGroup content = Robolectric.buildActivity(ReactNativeActivity.class, intent).setup().get().findViewById(android.R.id.content);
        assertEquals("AssetsScreen", ((ReactRootView) content.getChildAt(0)).getModuleName());
    }

    @Test
    public void chatActivityStartedWithItsExtrasSendsAndReceives() throws Exception {
        peer.node.sendFriendMessage(node.getUserId(), "earlier", null);
        TestSupport.waitUntil(() -> saved().contains("earlier"));
        Bundle args = new Bundle();
        args.putString("talkTo", peer.id());
        Intent intent = new Intent(app, MessagesActivity.class).putExtra("args", args)
                .putExtra("contact", RuntimeData.getInstance().getContactWallet(peer.id()));
        // Intent's copy constructor copies the extras only one level deep, so reopen gets its own
        // args bundle.
        Intent reopen = new Intent(intent).putExtra("args", new Bundle(args));
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        MessagesActivity chat = controller.get();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // History loads at creation, and that clears the unread count.
        assertNotNull(row(list, "earlier"));
        assertEquals(0, RuntimeData.getInstance().getContactWallet(peer.id()).getUnreadCount());

        type(chat.getWindow().getDecorView(), "from the activity");
        assertEquals("from the activity", new String((byte[]) peer.await("onFriendMessage")[3], StandardCharsets.UTF_8));
        peer.node.sendFriendMessage(node.getUserId(), "to the activity", null);
        TestSupport.waitUntil(() -> row(list, "to the activity") != null);
        assertEquals(List.of("earlier", "from the activity", "to the activity"), saved());

        // This node loses its connection while the app still counts it ready: the text is kept and pushed.
        TestSupport.field(Carrier.class, "ready").set(node, false);
        type(chat.getWindow().getDecorView(), "still here");
        TestSupport.waitUntil(() -> !push.pushesFor(peer.id()).isEmpty());
        assertEquals(List.of("earlier", "from the activity", "to the activity", "still here"), saved());
        // Opened again for the conversation, it shows the history once.
        controller.pause().stop();
        controller.newIntent(reopen);
        controller.restart();
        // Reopened for the same conversation, the four texts appear once and are not doubled.
        assertEquals(4, list.getAdapter().getItemCount());
        controller.resume().pause().stop().destroy();
        // Destroying the activity clears INSTANCE.
        assertNull(MessagesActivity.INSTANCE);
    }

    @Test
    public void carrierNotReadyTextIsSavedAndPushedFileRefused() throws Exception {
        MessagesFragment chat = openChat();
        // With Carrier counted not ready, text is saved and pushed but a file is refused with a
        // toast.
        RuntimeData.getInstance().setCarrierReady(false);
        type(chat.requireView(), "queued");
        TestSupport.waitUntil(() -> !push.pushesFor(peer.id()).isEmpty());
        assertEquals(List.of("queued"), saved());

        sendFile(chat, "a.txt", new byte[]{1});
        TestSupport.waitUntil(() -> "Carrier not ready".equals(ShadowToast.getTextOfLatestToast()));
        // The recorder writes peer.events from the node's callbacks, so it is read under its lock.
        synchronized (peer.events) {
            assertTrue(peer.events.stream().noneMatch(e -> e[0].equals("onFriendMessage")));
        }
    }

    @Test
    public void fileOverFiveMegabytesIsRefused() throws Exception {
        MessagesFragment chat = openChat();
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the limit.
        sendFile(chat, "big.bin", new byte[5 * 1024 * 1024 + 1]);
        TestSupport.waitUntil(() -> "File too large (max 5MB)".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        MessagesFragment chat = openChat();
        type(chat.requireView(), "");
        // An empty text adds no row and saves nothing.
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertTrue(saved().isEmpty());
    }
}
