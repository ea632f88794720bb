/*
 * Runs whole call flows between the app and a second Carrier node that has its own WebrtcClient.
 * The flows cover outgoing voice and video calls from the chat menu, the Recent list and
 * MessagesActivity, and incoming calls that are answered, rejected, missed or handled from the
 * notification, plus refusals followed by a recall. setUp resets the process, starts a local
 * PushServer and points the app config at it, opens MainActivity, and befriends a Peer whose call
 * callbacks are recorded into its event queue. Tests advance by waiting: peer.await blocks on a
 * named callback from the peer side, while awaitStatus and awaitClosed poll the static
 * CallFragment.INSTANCE. After each call the tests read the call records in RuntimeData, the last
 * chat entry and the reports the push server received.
 */
package chat.beagle.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.TestSupport.Peer;
import chat.beagle.WebRTCApplication;
import chat.beagle.model.CallRecord;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.ui.message.MessagesActivity;
import chat.beagle.ui.call.CallFragment.CallStatus;

import java.time.Duration;
import java.util.List;

import org.elastos.carrier.webrtc.WebrtcClient;
import org.elastos.carrier.webrtc.call.CallHandler;
import org.elastos.carrier.webrtc.call.CallReason;
import org.elastos.carrier.webrtc.util.WebRTCAudioManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.servers.PushServer;

/** J16/J17, J6, J20, J22-J29, J41 and MainActivity's call intents, with a peer node and its call client. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RuntimeData data = RuntimeData.getInstance();
    /**
     * The local push server starts on port 0 in setUp and stops in tearDown. Tests read the call
     * reports it received through calls().
     */
    private PushServer push;
    private ActivityController<MainActivity> main;
    private Peer peer;
    private WebrtcClient peerCalls;
    private String me;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        push = new PushServer().start(0);
        // Port 0 lets the server pick a free port. The app config gets its url so the app's call
        // reports go to this server.
        WebRTCApplication.getConfig().put("pushServer", push.url());
        // Granted up front so calls do not stop to ask for it; the video test denies it again to
        // exercise the request path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        peer = new Peer();
        peer.befriend();
        // This app's Carrier user id, which the peer receives as the second argument of onInvite.
        me = data.getUserId();
        // The peer's call side records its callbacks with its node's.
        peerCalls = new WebrtcClient(app, peer.node, TestSupport.recorder(CallHandler.class, peer.events));
    }

    @After
    public void tearDown() {
        push.stop();
    }

    /**
     * Looks the controller up through the static MainActivity instance, so it follows whichever
     * MainActivity was set up most recently.
     */
    private NavController nav() {
        return Navigation.findNavController(MainActivity.getInstance(), R.id.nav_host_fragment);
    }

    /**
     * Opens the chat screen with talkTo and the contact wallet as arguments, then idles so the
     * fragment is in place before any menu is used.
     */
    private void openChat() {
        Bundle args = new Bundle();
        args.putString("talkTo", peer.id());
        args.putSerializable("contact", data.getContactWallet(peer.id()));
        nav().navigate(R.id.navigation_messages, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title bar's third child holds the action buttons, and its first child opens a PopupMenu.
     * The chosen item is then passed directly to the click listener the shadow popup recorded.
     */
    private void chatMenu(int item) {
        ViewGroup title = MainActivity.getInstance().findViewById(R.id.titleBar_messages);
        ((ViewGroup) title.getChildAt(2)).getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private void click(int id) {
        // Acts on whichever call screen is current. It fails if no call screen with a view is
        // open.
        CallFragment.INSTANCE.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the call screen shows the status. */
    private void awaitStatus(CallStatus status) {
        // Each CallStatus constant is shown under its own name, so CallStatus.active matches the
        // subtitle text "active".
        TestSupport.waitUntil(() -> CallFragment.INSTANCE != null && CallFragment.INSTANCE.getView() != null
                && status.name().equals(((TextView) CallFragment.INSTANCE.getView()
                .findViewById(R.id.call_content_subtitle)).getText().toString()));
    }

    private void awaitClosed() {
        // The screen counts as closed once the static instance is cleared.
        TestSupport.waitUntil(() -> CallFragment.INSTANCE == null);
    }

    private String lastChatEntry() {
        List<Message> chat = data.loadMessage(peer.id());
        // Returns an empty string when the peer has no stored chat, so callers can use startsWith
        // or equals without a null check.
        return chat == null || chat.isEmpty() ? "" : chat.get(chat.size() - 1).getText();
    }

    /** A Recent row for the peer. */
    private View recentRow() {
        // Seeds one call record so the Recent list has a row for the peer, asks MainActivity to
        // reload the list, then waits until the RecyclerView lays out a child.
        CallRecord seed = new CallRecord();
        seed.setId("r1");
        seed.setUserId(peer.id());
        seed.setDate("2024-01-01 10:00:00");
        data.addCallRecord(seed);
        MainActivity.getInstance().refreshRecentView();
        RecyclerView list = MainActivity.getInstance().findViewById(R.id.call_record_recycler_view);
        TestSupport.waitUntil(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private Intent notificationIntent() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits for exactly one notification, the incoming call, and returns the intent saved in
        // its content PendingIntent. A test can then deliver that intent to MainActivity as if the
        // notification had been tapped.
        TestSupport.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void voiceCallFromChatMenu() throws Exception {
        openChat();
        chatMenu(R.id.action_voice_call);
        // In onInvite's recorded arguments, index 1 is the caller's user id and index 3 says
        // whether the call is video.
        Object[] invite = peer.await("onInvite");
        assertEquals(me, invite[1]);
        assertEquals(false, invite[3]);
        awaitStatus(CallStatus.calling);
        peerCalls.answerCall();
        peer.await("onActive");
        awaitStatus(CallStatus.active);
        Thread.sleep(20); // some talk time
        click(R.id.call_btn_hangup);
        // Index 1 of onEndCall is the reason the call ended.
        assertEquals(CallReason.NORMAL_HANGUP, peer.await("onEndCall")[1]);
        awaitClosed();
        // The bottom navigation is shown again once the call screen closes.
        assertEquals(View.VISIBLE, MainActivity.getInstance().findViewById(R.id.nav_view).getVisibility());
        assertEquals(1, data.getCallRecordList().size());
        assertTrue(data.getCallRecordList().get(0).isCallOut());
        // The finished call leaves a chat entry whose text begins with a marker for the kind of
        // call.
        assertTrue(lastChatEntry().startsWith("!!!audio!!!"));
        // The report reaches the push server off the test thread, so the test waits for it. The
        // report names the callee and says whether video was used.
        TestSupport.waitUntil(() -> push.calls().size() == 1);
        assertEquals(peer.id(), push.calls().get(0).get("to"));
        assertEquals(false, push.calls().get(0).get("video"));
    }

    @Test
    public void callScreenLeftByBackStopsItsAudioRouting() throws Exception {
        openChat();
        chatMenu(R.id.action_voice_call);
        awaitStatus(CallStatus.calling);
        // The call screen's private audioManager is read by reflection. While a voice call is
        // still calling, audio is routed to the earpiece.
        WebRTCAudioManager audio = (WebRTCAudioManager) TestSupport.field(CallFragment.class, "audioManager").get(CallFragment.INSTANCE);
        assertEquals(WebRTCAudioManager.AudioDevice.EARPIECE, audio.getSelectedAudioDevice());
        // Leaving the call screen with back must reset the routing to NONE once the screen has
        // closed.
        MainActivity.getInstance().getOnBackPressedDispatcher().onBackPressed();
        awaitClosed();
        assertEquals(WebRTCAudioManager.AudioDevice.NONE, audio.getSelectedAudioDevice());
    }

    @Test
    public void videoCallFromChatMenuWithInCallControls() throws Exception {
        // The first call asks for BLUETOOTH_CONNECT; the grant comes back through MainActivity.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        openChat();
        chatMenu(R.id.action_video_call);
        assertEquals(true, peer.await("onInvite")[3]);
        peerCalls.answerCall();
        awaitStatus(CallStatus.active);
        MainActivity activity = MainActivity.getInstance();
        // The shadow activity recorded the permission request. The grant is delivered by calling
        // onRequestPermissionsResult directly with the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // This pause gives the grant's work time to finish. It is also the active time that sets
        // the 200 ms floor on the reported duration.
        Thread.sleep(200);
        WebrtcClient calls = WebrtcClient.getInstance();
        // Each control is checked through the WebrtcClient singleton: mute turns audio off,
        // speaker selects SPEAKER_PHONE, camera turns video off, and switch moves away from the
        // front camera.
        click(R.id.call_btn_mute);
        assertFalse(calls.isAudioEnabled());
        click(R.id.call_btn_speaker);
        WebRTCAudioManager audio = (WebRTCAudioManager) TestSupport.field(CallFragment.class, "audioManager").get(CallFragment.INSTANCE);
        assertEquals(WebRTCAudioManager.AudioDevice.SPEAKER_PHONE, audio.getSelectedAudioDevice());
        click(R.id.tool_btn_camera);
        assertFalse(calls.isVideoEnabled());
        click(R.id.tool_btn_switch_camera);
        assertFalse(calls.isFrontCamera());

        // The peer hangs up: the talk time counts from when the call became active.
        peerCalls.hangupCall();
        awaitClosed();
        assertTrue(lastChatEntry().startsWith("!!!video!!!"));
        TestSupport.waitUntil(() -> push.calls().size() == 1);
        assertEquals(true, push.calls().get(0).get("video"));
        // The reported duration must cover at least the 200 ms slept while the call was active.
        assertTrue(((Number) push.calls().get(0).get("durationMillis")).longValue() >= 200);
    }

    @Test
    public void callFromRecentRow() throws Exception {
        recentRow().performClick();
        assertEquals(me, peer.await("onInvite")[1]);
        awaitStatus(CallStatus.calling);
        peerCalls.answerCall();
        awaitStatus(CallStatus.active);
        click(R.id.call_btn_hangup);
        peer.await("onEndCall");
        awaitClosed();
        // The seeded Recent record plus this call's record make two.
        assertEquals(2, data.getCallRecordList().size());
    }

    @Test
    public void incomingCallWhileChatOpenAnsweredWithTextOnTheCall() throws Exception {
        openChat();
        // The peer calls while the chat is open, and the test reaches the invite screen without
        // opening any notification.
        peerCalls.makeCall(me);
        awaitStatus(CallStatus.invite);
        click(R.id.call_btn_answer);
        peer.await("onActive");
        awaitStatus(CallStatus.active);
        // sendMessage returns true when the text was sent, and the text must appear as the newest
        // entry in the chat with this app.
        assertTrue(peerCalls.sendMessage("over the call"));
        TestSupport.waitUntil(() -> "over the call".equals(lastChatEntry()));

        peerCalls.hangupCall();
        awaitClosed();
        CallRecord record = data.getCallRecordList().get(0);
        assertFalse(record.isCallOut());
        assertTrue(record.isAnswered());
        // An answered incoming call adds nothing to the contact's missed count.
        assertEquals(0, data.getContactWallet(peer.id()).getMissedCallCount());
    }

    @Test
    public void incomingCallOnAnotherScreenRingsThenRejected() throws Exception {
        openChat();
        // Navigating up leaves the chat, so the incoming call is reached through its notification,
        // whose intent is delivered to MainActivity.
        nav().navigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        peerCalls.makeCall(me);
        main.newIntent(notificationIntent());
        awaitStatus(CallStatus.invite);
        click(R.id.call_btn_reject);
        assertEquals(CallReason.REJECT, peer.await("onEndCall")[1]);
        awaitClosed();
        assertEquals(1, data.getCallRecordList().size());
        // Rejecting the call also removes the incoming call notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void incomingCallInBackgroundNotTakenIsMissed() throws Exception {
        // Pausing and stopping the activity puts the app in the background before the first call
        // rings.
        main.pause().stop();
        peerCalls.makeCall(me);
        notificationIntent();
        // A caller who gives up before the notification is opened ends its ringing.
        peerCalls.hangupCall();
        TestSupport.waitUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The second call's notification is opened after a restart, and the caller hangs up while
        // the screen is still inviting. Across both attempts the contact ends with exactly one
        // missed call.
        peerCalls.makeCall(me);
        Intent open = notificationIntent();
        main.restart().newIntent(open).resume();
        awaitStatus(CallStatus.invite);
        peerCalls.hangupCall();
        awaitClosed();
        assertEquals(1, data.getContactWallet(peer.id()).getMissedCallCount());
    }

    @Test
    public void refusedCallRecalledThenCancelled() throws Exception {
        // A reject control message built by hand and sent from the peer node as a friend message,
        // not through the peer's WebrtcClient. The same message is sent again after the recall.
        String reject = "{\"callId\":\"c1\",\"action\":\"reject\"}";
        openChat();
        chatMenu(R.id.action_voice_call);
        peer.await("onInvite");
        peer.node.sendFriendMessage(me, reject, null);
        awaitStatus(CallStatus.reject);
        // Recall sends a new invite from the same screen, which goes back to calling.
        click(R.id.call_btn_recall);
        assertEquals(me, peer.await("onInvite")[1]);
        awaitStatus(CallStatus.calling);
        peer.node.sendFriendMessage(me, reject, null);
        awaitStatus(CallStatus.reject);
        click(R.id.call_btn_cancel);
        awaitClosed();
        // Only one record is kept, although two invites went out.
        assertEquals(1, data.getCallRecordList().size());
    }

    @Test
    public void notificationAnswerAndDeclineActions() throws Exception {
        // The same flow runs twice through the notification intent: first with the answer action,
        // then with decline.
        for (String action : new String[]{"answer", "decline"}) {
            peerCalls.makeCall(me);
            Intent intent = notificationIntent().putExtra("notification_action", action);
            if (action.equals("decline")) {
                // For decline, the intent drops start_call_fragment and gets the DECLINE_CALL
                // action. The call screen still shows invite before the reject goes out.
                intent.removeExtra("start_call_fragment");
                intent.setAction("DECLINE_CALL");
            }
            main.newIntent(intent);
            awaitStatus(CallStatus.invite);
            // Advancing the main looper's clock by two seconds lets delayed work posted for the
            // notification action run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (action.equals("answer")) {
                peer.await("onActive");
                awaitStatus(CallStatus.active);
                peerCalls.hangupCall();
            } else {
                assertEquals(CallReason.REJECT, peer.await("onEndCall")[1]);
            }
            awaitClosed();
        }
        // Records are listed newest first, so index 1 is the earlier call, the one that was
        // answered.
        assertTrue(data.getCallRecordList().get(1).isAnswered());
    }

    @Test
    public void messagesActivityButtonsCallThroughMainActivity() throws Exception {
        Bundle args = new Bundle();
        args.putString("talkTo", peer.id());
        Intent intent = new Intent(app, MessagesActivity.class).putExtra("args", args)
                .putExtra("contact", data.getContactWallet(peer.id()));
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        // The title bar's third child holds the call buttons. Index 1 places a video call, as the
        // invite's video flag checks, and index 0 a voice call.
        ViewGroup actions = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.titleBar_messages)).getChildAt(2);
        for (int button = 0; button < 2; button++) {
            actions.getChildAt(button).performClick();
            // Each button starts MainActivity; the test builds it from that intent, and it places
            // the call.
            Robolectric.buildActivity(MainActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
            assertEquals(button == 1, peer.await("onInvite")[3]);
            awaitStatus(CallStatus.calling);
            // The peer rejects each call so the screen closes before the next button is pressed.
            peerCalls.rejectCall();
            awaitClosed();
        }
    }

    @Test
    public void peerGoneOfflineCallNotOpened() throws Exception {
        View row = recentRow();
        // Gone before the app has heard of it.
        peer.node.kill();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CallFragment.INSTANCE);
        assertEquals(R.id.navigation_recent, nav().getCurrentDestination().getId());
    }

    @Test
    public void callRejectedByPeerClosesTheScreen() throws Exception {
        openChat();
        chatMenu(R.id.action_video_call);
        peer.await("onInvite");
        awaitStatus(CallStatus.calling);
        peerCalls.rejectCall();
        awaitClosed();
        assertEquals(1, data.getCallRecordList().size());
        assertFalse(data.getCallRecordList().get(0).isAnswered());
        // After the peer rejects, the chat the call started from is back on top.
        assertEquals(R.id.navigation_messages, nav().getCurrentDestination().getId());
    }
}
