/*
 * Drives MyFCMService by calling onMessageReceived and onNewToken directly with data maps, the way
 * Firebase delivers pushes. push() builds a call push whose send time is set age milliseconds in
 * the past. callScreenArgs hands the intent that was started to MainActivity and waits for
 * navigation to reach the call screen, then reads that screen's arguments. The tests cover a
 * foreground push opening and then closing the call screen, a background push posting a
 * notification with Answer and Decline, stale, malformed and unknown pushes, a second call taking
 * over the ringing, and token registration with a local PushServer stub.
 */
package chat.beagle.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.WebRTCApplication;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;
import chat.beagle.ui.call.CallFragment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.servers.PushServer;

/** J36-J38: pushes handed to MyFCMService the way Firebase hands them. */
@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyFCMService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        // A call finds the phone locked (Robolectric's unlocked keyguard fails on a null dismiss callback).
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Runs the service's onCreate and keeps the instance, giving each test a fresh service
        // after newProcess.
        service = Robolectric.buildService(MyFCMService.class).create().get();
    }

    private void push(String action, String callId, long age) {
        // With a null callId the map carries only the action, which is the form used for a cancel
        // of whatever call is current. Otherwise it names caller "alice", the call id and a video
        // flag.
        Map<String, String> data = callId == null ? Map.of("action", action)
                : Map.of("action", action, "userId", "alice", "callId", callId, "hasVideo", "true");
        // The second argument is the send time, so a positive age makes the push look that many
        // milliseconds old.
        service.onMessageReceived(new RemoteMessage(data, System.currentTimeMillis() - age));
    }

    /** The call screen's arguments once MainActivity has the intent the push or notification sent. */
    private static Bundle callScreenArgs(ActivityController<MainActivity> controller, Intent intent) {
        // With no activity yet, the intent launches MainActivity; with one running, it arrives
        // through newIntent.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } else {
            controller.newIntent(intent);
        }
        NavController nav = Navigation.findNavController(controller.get(), R.id.nav_host_fragment);
        // Navigation can happen after posted work runs, so the test polls instead of reading the
        // destination at once.
        TestSupport.waitUntil(() -> nav.getCurrentDestination().getId() == R.id.navigation_call);
        return nav.getCurrentBackStackEntry().getArguments();
    }

    /** A default ringtone that can be played, at an audible ring volume. */
    private void ringtoneCanPlay() {
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Robolectric's media player shadow can only play a source it has media info for: here 60
        // 000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @Test
    public void callPushInForegroundOpensCallScreenThatACancelPushCloses() throws Exception {
        ringtoneCanPlay();
        // MainActivity is already running, so the push arrives in the foreground and the service
        // is expected to start an activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        push("call", "c1", 0);
        Bundle args = callScreenArgs(controller, shadowOf(app).getNextStartedActivity());
        assertEquals("alice", args.getString("talkTo"));
        assertEquals("invite", args.getString("status"));
        assertEquals("c1", args.getString("call_id"));

        // The caller gives up: the ringing screen closes as on a remote hang-up.
        CallFragment screen = CallFragment.INSTANCE;
        // The ringing Ringtone is read from CallFragment's private field by reflection.
        Ringtone ringing = (Ringtone) TestSupport.field(CallFragment.class, "ringtone").get(screen);
        assertTrue(ringing.isPlaying());
        push("cancel", "c1", 0);
        TestSupport.waitUntil(() -> CallFragment.INSTANCE == null);
        assertFalse(ringing.isPlaying());
        // A call cancelled while ringing still leaves exactly one call record.
        assertEquals(1, RuntimeData.getInstance().getCallRecordList().size());
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Reports this app's only process as cached, which is how the test puts the app in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void callPushInBackgroundPostsNotificationWhoseActionsReachCallScreen() throws Exception {
        inBackground();
        // An "invite" action is handled like "call" here, and notification 1001 is expected to be
        // posted for it.
        push("invite", "c2", 0);

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("Answer", n.actions[0].title);
        assertEquals("Decline", n.actions[1].title);
        // Only the Answer action answers; the full-screen intent, also the tap on the body, opens it ringing.
        assertEquals(n.fullScreenIntent, n.contentIntent);
        PendingIntent[] intents = {n.fullScreenIntent, n.actions[0].actionIntent, n.actions[1].actionIntent};
        String[] expected = {null, "answer", "decline"};
        // Each pending intent is sent in turn, each into a fresh MainActivity. The full-screen
        // intent carries no notification_action, while the two buttons carry "answer" and
        // "decline".
        for (int i = 0; i < intents.length; i++) {
            intents[i].send();
            Bundle args = callScreenArgs(null, shadowOf(app).getNextStartedActivity());
            assertEquals(expected[i], args.getString("notification_action"));
            assertEquals("alice", args.getString("talkTo"));
            assertEquals("c2", args.getString("call_id"));
        }
    }

    @Test
    public void stalePushIsIgnored() {
        // A call push sent 61 s ago leaves no current call and starts no activity.
        push("call", "c3", 61_000);
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelPushClearsCachedCallAndStopsRinging() {
        ringtoneCanPlay();
        inBackground();
        push("call", "c0", 0);
        // currentRingtone is a static field on MyFCMService, so the test can follow ringing across
        // pushes.
        Ringtone first = MyFCMService.currentRingtone;
        assertTrue(first.isPlaying());
        // A second call's push takes over the ringing.
        push("call", "c4", 0);
        // A push for a second call stops the first ringtone and replaces it, and the current call
        // id becomes c4.
        assertFalse(first.isPlaying());
        assertTrue(MyFCMService.currentRingtone.isPlaying());
        assertEquals("c4", RuntimeData.getInstance().getCurrentCallId());
        // A cancel with no call id clears the current and cached incoming call, removes
        // notification 1001 and drops the ringtone.
        push("cancel", null, 0);
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        assertNull(RuntimeData.getInstance().getCacheIncomingCall());
        // The ringing stops with it.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001));
        assertNull(MyFCMService.currentRingtone);
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        PushServer server = new PushServer().start(0);
        try {
            // The stub's URL is put in the config before the token arrives, so registration goes
            // to it.
            WebRTCApplication.getConfig().put("pushServer", server.url());
            service.onNewToken("tok");
            String userId = CarrierClient.getInstance(app).getCarrier().getUserId();
            // Registration happens asynchronously, so the test waits until the stub holds "tok"
            // under this device's carrier user id.
            TestSupport.waitUntil(() -> "tok".equals(server.tokenOf(userId)));
        } finally {
            // The stub is stopped in finally, even when the wait fails.
            server.stop();
        }
    }

    @Test
    public void pushWithoutCallIdOrWithUnknownActionIsIgnored() {
        // The first push has a call action but no callId, and the second has the unknown action
        // "ring". Neither may set call state or start an activity.
        service.onMessageReceived(new RemoteMessage(Map.of("action", "call", "userId", "alice"), 0));
        push("ring", "c5", 0);
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        assertNull(RuntimeData.getInstance().getCacheIncomingCall());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
