/*
 * Each test starts from a fresh process with a local SignalServer and PushServer on port 0, points
 * the app's config at them and opens MainActivity, recording the local user id as me. Outgoing
 * calls start from the UI, through the chat menu or a Recent row, and the call id comes from the
 * invite the push server received. The remote side is a separate socket.io client that joins that
 * call's channel, emits RtcSignal JSON and collects what it receives in got. Incoming calls are
 * started by feeding PushUtil's payload to MyFCMService. screen() and callLog() read the call
 * screen's views, and delays are advanced on the main looper.
 */
package chat.beagle.socketio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.WebRTCApplication;
import chat.beagle.model.CallRecord;
import chat.beagle.model.Contact;
import chat.beagle.model.RuntimeData;
import chat.beagle.push.MyFCMService;
import chat.beagle.socketio.RtcSignal.Type;
import chat.beagle.util.PushUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.servers.PushServer;
import stubs.servers.SignalServer;

/**
 * J6, J16/J17 (offline path), J23-J25 (SOCKET_IO), J42-J46: calls to an offline contact over the
 * signalling server with a push invite. The other device is a socket.io client of its own that
 * speaks the app's signalling events.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketCallTest {
    private static final String REMOTE = "remote-user";
    /**
     * A minimal SDP with one audio line, used as the remote side's answer or offer.
     */
    private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    /**
     * socket.io callbacks add to got on their own thread while the test thread streams over it,
     * hence a copy-on-write list.
     */
    private final List<RtcSignal> got = new CopyOnWriteArrayList<>();
    private SignalServer signal;
    private PushServer push;
    private ActivityController<MainActivity> controller;
    private Socket remote;
    private String me;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        signal = new SignalServer().start(0);
        push = new PushServer().start(0);
        WebRTCApplication.getConfig().put("pushServer", push.url());
        // The socket.io servers are configured before MainActivity is built.
        servers(signal.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        me = RuntimeData.getInstance().getUserId();
    }

    @After
    public void tearDown() {
        // Both socket clients are disconnected before the servers they use are stopped.
        SocketCallManager.getInstance(app).getSocketProvider().disconnect();
        if (remote != null) remote.disconnect();
        signal.stop();
        push.stop();
    }

    private void servers(String... urls) throws JSONException {
        JSONArray list = new JSONArray();
        // Each server becomes a {"url": ...} entry in list order. deadFirstServerIsPassedOver
        // relies on that order to put the dead server first.
        for (String url : urls) list.put(new JSONObject().put("url", url));
        WebRTCApplication.getConfig().put("socketioServers", list);
    }

    private static String deadServer() throws IOException {
        // Binds a free loopback port and releases it when the try block ends, so the returned URL
        // points at a port nothing is listening on.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return "http://localhost:" + s.getLocalPort();
        }
    }

    private NavController nav() {
        return Navigation.findNavController(controller.get(), R.id.nav_host_fragment);
    }

    /** Opens the chat with the offline contact and picks a call action from its menu. */
    private void callFromChat(int action) {
        Contact contact = new Contact();
        contact.setId(REMOTE);
        contact.setName("Rita");
        Bundle args = new Bundle();
        args.putString("talkTo", REMOTE);
        args.putSerializable("contact", contact);
        nav().navigate(R.id.navigation_messages, args);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = controller.get().findViewById(R.id.titleBar_messages);
        ((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
        // Advances the main looper by 500 ms so the work the menu action posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The invite pushed to the remote user, once the push server has it. */
    private JSONObject invite() throws JSONException {
        // The push server can record other kinds of entry for the user; only "push" entries carry
        // the invite payload.
        TestSupport.waitUntil(() -> push.pushesFor(REMOTE).stream().anyMatch(p -> "push".equals(p.get("kind"))));
        for (Map<String, Object> p : push.pushesFor(REMOTE)) {
            if ("push".equals(p.get("kind"))) return new JSONObject((String) p.get("payload"));
        }
        return null;
    }

    private void remoteJoins(String callId) throws Exception {
        if (remote != null) remote.disconnect();
        got.clear();
        IO.Options options = new IO.Options();
        // forceNew gives the remote side a connection of its own instead of a manager shared with
        // the app's socket to the same URL.
        options.forceNew = true;
        remote = IO.socket(signal.url(), options);
        remote.on("message", a -> got.add(gson.fromJson(((JSONObject) a[0]).optString("data"), RtcSignal.class)));
        remote.connect();
        // Joins the call id as a channel, then waits until the server lists REMOTE as a member
        // before signalling.
        remote.emit("new-channel", new JSONObject().put("channel", callId).put("sender", REMOTE));
        TestSupport.waitUntil(() -> signal.members(callId).contains(REMOTE));
    }

    private void remoteSends(Type type, String callId, String sdp) throws JSONException {
        RtcSignal s = new RtcSignal();
        s.setType(type);
        s.setCallId(callId);
        s.setSdp(sdp);
        // An ACTION is always sent as "accept". The tests expect the caller to reply to it with an
        // OFFER.
        if (type == Type.ACTION) s.setAction("accept");
        if (type == Type.CANDIDATE) {
            RtcSignal.IceCandidate c = new RtcSignal.IceCandidate();
            c.setSdpMid("0");
            c.setCandidate("candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
            s.setCandidates(new RtcSignal.IceCandidate[]{c});
        }
        // Wraps the signal as a JSON string under "data" with the sender, the same shape the
        // listener unwraps.
        remote.emit("message", new JSONObject().put("data", gson.toJson(s)).put("sender", REMOTE));
    }

    private RtcSignal remoteGets(Type type) {
        TestSupport.waitUntil(() -> got.stream().anyMatch(s -> s.getType() == type));
        return got.stream().filter(s -> s.getType() == type).findFirst().get();
    }

    private String screen() {
        TextView status = controller.get().findViewById(R.id.call_content_subtitle);
        // When the subtitle view is gone, the call screen has closed.
        return status == null ? "closed" : status.getText().toString();
    }

    private String callLog() {
        ViewGroup log = controller.get().findViewById(R.id.call_log_container);
        StringBuilder b = new StringBuilder();
        // A missing log view yields an empty string, so contains checks fail instead of throwing.
        for (int i = 0; log != null && i < log.getChildCount(); i++) b.append(((TextView) log.getChildAt(i)).getText()).append('\n');
        return b.toString();
    }

    private boolean screenIs(String status) {
        return screen().equals(status);
    }

    /** The remote user's device got the invite: FCM hands its data to the app's service. */
    private void inviteArrives(String callId) throws Exception {
        JSONObject payload = new JSONObject(PushUtil.buildPayload(REMOTE, "Rita", callId, false));
        Map<String, String> data = new HashMap<>();
        // Only these six keys are copied, as strings, into the data map the service receives.
        for (String key : new String[]{"action", "userId", "callId", "channel", "hasVideo", "callName"}) data.put(key, payload.getString(key));
        // The phone is locked, as for most incoming calls.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        MyFCMService service = Robolectric.setupService(MyFCMService.class);
        service.onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent the service started is delivered to the running activity, and the test waits
        // for the screen to show "invite".
        controller.newIntent(started);
        TestSupport.waitUntil(() -> screenIs("invite"));
    }

    @Test
    public void voiceCallFromChatAnsweredThenHungUpByCallee() throws Exception {
        callFromChat(R.id.action_voice_call);
        JSONObject invite = invite();
        assertEquals(me, invite.getString("userId"));
        // The invite names the caller as userId, and a voice call sets hasVideo to "false".
        assertEquals("false", invite.getString("hasVideo"));
        String callId = invite.getString("callId");
        // The caller joins the channel before the remote side does, and meanwhile the screen shows
        // "connecting".
        TestSupport.waitUntil(() -> signal.members(callId).contains(me));
        assertEquals("connecting", screen());

        remoteJoins(callId);
        remoteSends(Type.ACTION, callId, null);
        // The caller answers the accept with an offer whose SDP has an audio line.
        assertTrue(remoteGets(Type.OFFER).getSdp().contains("m=audio"));
        remoteSends(Type.ANSWER, callId, SDP);
        remoteSends(Type.CANDIDATE, callId, null);
        // The caller's own candidate carries this call id.
        assertEquals(callId, remoteGets(Type.CANDIDATE).getCallId());
        TestSupport.waitUntil(() -> screenIs("active") && callLog().contains("Call connected"));

        // A BYE from the callee makes the caller leave the channel and close the screen, leaving
        // one outgoing call record.
        remoteSends(Type.BYE, callId, null);
        TestSupport.waitUntil(() -> !signal.members(callId).contains(me) && screenIs("closed"));
        CallRecord record = RuntimeData.getInstance().getCallRecordList().get(0);
        assertEquals(REMOTE, record.getUserId());
        assertTrue(record.isCallOut());
        assertEquals(1, RuntimeData.getInstance().getCallRecordList().size());
    }

    @Test
    public void videoCallFromChatRejectedByCallee() throws Exception {
        callFromChat(R.id.action_video_call);
        String callId = invite().getString("callId");
        TestSupport.waitUntil(() -> signal.members(callId).contains(me));

        remoteJoins(callId);
        remoteSends(Type.REJECT, callId, null);
        TestSupport.waitUntil(() -> !signal.members(callId).contains(me) && screenIs("closed"));
        // After a rejection, navigation is back on the chat the call started from.
        assertEquals(R.id.navigation_messages, nav().getCurrentDestination().getId());
        assertEquals(REMOTE, RuntimeData.getInstance().getCallRecordList().get(0).getUserId());
    }

    /** Taps the Recent row of the offline contact and returns the pushed invite's call id. */
    private String callFromRecent() throws Exception {
        CallRecord old = new CallRecord();
        old.setId("r1");
        old.setUserId(REMOTE);
        old.setUserName("Rita");
        old.setDate("2024-01-01 10:00:00");
        // An older record for REMOTE puts a row for Rita at index 0 of the Recent list.
        RuntimeData.getInstance().addCallRecord(old);
        controller.get().refreshRecentView();
        RecyclerView rows = controller.get().findViewById(R.id.call_record_recycler_view);
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).performClick();
        String callId = invite().getString("callId");
        TestSupport.waitUntil(() -> screenIs("connecting") && signal.members(callId).contains(me));
        return callId;
    }

    @Test
    public void recentRowCallsOfflineContact() throws Exception {
        String callId = callFromRecent();
        // Every push recorded for REMOTE, whether its JSON sits under "payload" or "data", carries
        // the same call id.
        TestSupport.waitUntil(() -> push.pushesFor(REMOTE).size() >= 3);
        for (Map<String, Object> p : push.pushesFor(REMOTE)) {
            String payload = (String) (p.containsKey("payload") ? p.get("payload") : p.get("data"));
            assertEquals(callId, new JSONObject(payload).getString("callId"));
        }

        // Answered within the invite's 60 s, the call outlasts them.
        remoteJoins(callId);
        remoteSends(Type.ACTION, callId, null);
        remoteGets(Type.OFFER);
        remoteSends(Type.ANSWER, callId, SDP);
        TestSupport.waitUntil(() -> screenIs("active"));
        // The call was answered within 60 s, so advancing 61 s must leave it active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("active", screen());
    }

    @Test
    public void recentRowCallUnansweredForAMinuteEndsTheSocketCall() throws Exception {
        String callId = callFromRecent();
        // With no answer, 61 s later the screen closes and the caller leaves the channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.waitUntil(() -> screenIs("closed") && !signal.members(callId).contains(me));
    }

    @Test
    public void recentRowCallHungUpLeavesNoTimeoutForTheNextCall() throws Exception {
        callFromRecent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.get().findViewById(R.id.call_btn_hangup).performClick();
        TestSupport.waitUntil(() -> screenIs("closed"));
        callFromChat(R.id.action_voice_call);
        // 5 s plus 56 s is 61 s after the first call started, so a timer left over from it would
        // fire now. The new call must still show "connecting".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
        assertEquals("connecting", screen());
    }

    @Test
    public void incomingCallsAnsweredAndHungUpThenRejectedOnTheCallScreen() throws Exception {
        remoteJoins("call-in-1");
        inviteArrives("call-in-1");
        controller.get().findViewById(R.id.call_btn_answer).performClick();
        assertEquals("accept", remoteGets(Type.ACTION).getAction());
        assertTrue(signal.members("call-in-1").contains(me));

        // An offer for another call is ignored; the one for this call is answered.
        remoteSends(Type.OFFER, "call-other", SDP);
        remoteSends(Type.OFFER, "call-in-1", SDP);
        assertEquals("call-in-1", remoteGets(Type.ANSWER).getCallId());
        assertEquals(1, got.stream().filter(s -> s.getType() == Type.ANSWER).count());
        TestSupport.waitUntil(() -> screenIs("active"));

        controller.get().findViewById(R.id.call_btn_hangup).performClick();
        assertEquals("call-in-1", remoteGets(Type.BYE).getCallId());
        TestSupport.waitUntil(() -> screenIs("closed") && !signal.members("call-in-1").contains(me));
        CallRecord record = RuntimeData.getInstance().getCallRecordList().get(0);
        assertFalse(record.isCallOut());
        assertTrue(record.isAnswered());

        // The next call is rejected: the reject reaches the caller, and no accept does.
        remoteJoins("call-in-2");
        inviteArrives("call-in-2");
        // remoteJoins cleared got, so the check that no ACTION arrived covers only this rejected
        // call.
        controller.get().findViewById(R.id.call_btn_reject).performClick();
        assertEquals("call-in-2", remoteGets(Type.REJECT).getCallId());
        TestSupport.waitUntil(() -> screenIs("closed") && !signal.members("call-in-2").contains(me));
        assertFalse(got.stream().anyMatch(s -> s.getType() == Type.ACTION));
    }

    @Test
    public void deadFirstServerIsPassedOver() throws Exception {
        servers(deadServer(), signal.url());
        callFromChat(R.id.action_voice_call);
        // Up to 100 rounds of 1 s of looper time plus 50 ms of real time, which gives the app room
        // to give up on the dead server and try the next.
        for (int i = 0; i < 100 && push.pushesFor(REMOTE).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        String callId = invite().getString("callId");
        TestSupport.waitUntil(() -> signal.members(callId).contains(me));
    }

    @Test
    public void unreachableServerIsReportedOnTheCallScreen() throws Exception {
        servers(deadServer());
        callFromChat(R.id.action_voice_call);
        // With only the dead server configured, the error reaches the call log, the screen stays
        // on "connecting" and no push is sent.
        TestSupport.waitUntil(() -> callLog().contains("Socket connection error"));
        assertEquals("connecting", screen());
        assertTrue(push.pushesFor(REMOTE).isEmpty());
    }
}
