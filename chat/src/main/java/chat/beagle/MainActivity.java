/*
 * onCreate stores the activity in a static field before its setup calls, and onDestroy clears that
 * field only while it still points here, so the static helpers reach whichever MainActivity is
 * live and skip their work when none is. The view-changing helpers run their work on the main
 * thread, so services and callbacks may call them from any thread. Both onCreate and onNewIntent
 * pass their intent to handleCallIntent, which either places an outgoing call or builds the call
 * screen's Bundle. Ringtone state is shared with MyFCMService through two static fields that
 * stopCarrierCallRingtone clears together.
 */
package chat.beagle;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.Contact;
import chat.beagle.model.RuntimeData;
import chat.beagle.push.MyFCMService;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.ui.recent.RecentFragment;
import chat.beagle.utils.WakeManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.xuexiang.xui.XUI;

import org.elastos.carrier.webrtc.WebrtcClient;

/**
 * The launcher. It brings up the runtime data, XUI and the Carrier client, hosts the navigation
 * graph with the bottom menu, and turns the call intents of notifications, pushes and the
 * system call screen into the call screen's arguments.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posted it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final String CALL_CHANNEL_ID = "call_channel_id";
    /**
     * One id for posting and for cancelling, so a new incoming-call notification replaces the old
     * one and at most one is shown.
     */
    public static final int CALL_NOTIFICATION_ID = 1001;

    /**
     * Null before the first onCreate and after the last onDestroy; getInstance hands it out as it
     * is.
     */
    private static MainActivity instance;
    /**
     * Set only by showIncomingCarrierCallNotification; stopCarrierCallRingtone stops and clears
     * it.
     */
    private static Ringtone carrierCallRingtone;

    private BottomNavigationView navView;
    private NavController navController;

    public static MainActivity getInstance() {
        return instance;
    }

    /** Runs the task on the main thread: at once when already there, else posted. */
    public static void runOnMainThread(Runnable task) {
        // Comparing loopers avoids a post when already on the main thread, so the task runs before
        // this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    public static void toggleBottomMenu(boolean show) {
        runOnMainThread(() -> {
            if (instance != null) {
                // GONE, unlike INVISIBLE, also frees the bar's space for the content above it.
                instance.navView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Opens the call screen with the given arguments, from any thread. */
    public static void navigateToCall(Bundle args) {
        runOnMainThread(() -> {
            if (instance != null) {
                instance.navController.navigate(R.id.navigation_call, args);
            }
        });
    }

    /** Stops the ringtone of an incoming call, whether this activity or the push service started it. */
    public static void stopCarrierCallRingtone() {
        // Either field may be null, and each is checked on its own, so a ringtone from only one
        // source is still stopped.
        for (Ringtone ringtone : new Ringtone[]{carrierCallRingtone, MyFCMService.currentRingtone}) {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
        // Both are cleared even when nothing was playing, so no finished ringtone stays
        // referenced.
        carrierCallRingtone = null;
        MyFCMService.currentRingtone = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // initACache loads the cached state only on its first call, so it runs before init.
        RuntimeData.getInstance().initACache(this);
        RuntimeData.getInstance().init(this);
        XUI.init(getApplication());
        // The returned client is not kept here; the call makes sure the Carrier client exists.
        CarrierClient.getInstance(this);

        setContentView(R.layout.activity_main);
        navView = findViewById(R.id.nav_view);
        // The host fragment exists only after setContentView inflates the layout, so this lookup
        // must follow it.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        // These six destinations are top level: the action bar shows no Up arrow on them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_recent, R.id.navigation_contacts, R.id.navigation_account,
                R.id.navigation_assets, R.id.navigation_settings, R.id.navigation_meeting).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // The launch intent is handled here; later intents that reach this same activity come
        // through onNewIntent.
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The call screen reads the activity intent later, so it must be the new one.
        setIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * A call request from the chat activity starts a call; an incoming call from a notification,
     * push, the system call screen or the incoming-call activity opens the call screen in invite.
     */
    private void handleCallIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("wake_screen", false)) {
            WakeManager.handleActivityScreenWake(this);
        }

        // The key is read exactly as spelled, so it must match the sender's extra name.
        Bundle callRequest = intent.getBundleExtra("callrequst");
        if (callRequest != null) {
            Contact contact = (Contact) intent.getSerializableExtra("contact");
            // Removing the extra stops the same intent object, read again through getIntent, from
            // placing a second call.
            intent.removeExtra("callrequst");
            try {
                // actiontype 2 gives a video call; any other value, or a missing one, which reads
                // as 0, gives audio only.
                makeSmartCall(contact, callRequest.getInt("actiontype") == 2);
            } catch (Exception e) {
                Log.e(TAG, "handleCallIntent: call request failed", e);
            }
            return;
        }

        // Only an intent flagged start_call_fragment or one with the DECLINE_CALL action goes on;
        // an ordinary launch stops here.
        if (!intent.getBooleanExtra("start_call_fragment", false) && !"DECLINE_CALL".equals(intent.getAction())) {
            return;
        }
        // Cleared for the same reason as callrequst above: a re-read of this intent must not open
        // the call screen again.
        intent.removeExtra("start_call_fragment");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.cancel(CALL_NOTIFICATION_ID);

        String callId = intent.getStringExtra("call_id");
        // A further intent for the call this activity already shows (Telecom's answer) leaves its screen as it is.
        CallFragment shown = CallFragment.INSTANCE;
        // The fragment is compared with this activity because a call screen hosted by an older
        // activity instance doesn't count.
        if (shown != null && shown.getActivity() == this && callId != null
                && callId.equals(RuntimeData.getInstance().getCurrentCallId())) {
            return;
        }
        // Without a call_id the stored id is kept, and that older id is what goes into args below.
        if (callId != null) {
            RuntimeData.getInstance().setCurrentCallId(callId);
        }
        // Fallback order: talkTo, then caller_id, then the cached incoming caller. A notification
        // from showIncomingCarrierCallNotification has no talkTo but caller_id "abc", so talkTo
        // becomes "abc".
        String talkTo = firstNonEmpty(intent.getStringExtra("talkTo"), intent.getStringExtra("caller_id"),
                RuntimeData.getInstance().getCacheIncomingCall());
        Bundle args = new Bundle();
        args.putString("talkTo", talkTo);
        args.putString("name", firstNonEmpty(intent.getStringExtra("name"), intent.getStringExtra("caller_name")));
        // With no status extra the screen opens in invite.
        args.putString("status", firstNonEmpty(intent.getStringExtra("status"), CallFragment.CallStatus.invite.name()));
        args.putString("notification_action", intent.getStringExtra("notification_action"));
        args.putString("call_id", RuntimeData.getInstance().getCurrentCallId());
        args.putString("call_channel", intent.getStringExtra("call_channel"));
        args.putString("has_video", intent.getStringExtra("has_video"));
        // call_type is added only when a type has been recorded.
        RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
        if (callType != null) {
            args.putString("call_type", callType.name());
        }
        Log.d(TAG, "handleCallIntent: call screen for " + talkTo);
        navigateToCall(args);
    }

    /**
     * Returns the first value that is neither null nor "", else null; for ("", null, "x") it gives
     * "x", and for no arguments it gives null.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Calls an online contact straight over Carrier WebRTC and opens the call screen.
     */
    public void makeSmartCall(Contact contact, boolean video) throws Exception {
        // Call type and video flag are recorded before makeCall; if makeCall throws, the exception
        // propagates and the call screen is never opened.
        RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.WEBRTC_NATIVE);
        RuntimeData.getInstance().setVideoCallEnabled(video);
        WebrtcClient.getInstance().setVideoEnable(video);
        WebrtcClient.getInstance().makeCall(contact.getId());

        Bundle args = new Bundle();
        args.putString("talkTo", contact.getId());
        args.putString("name", contact.getName());
        args.putString("status", CallFragment.CallStatus.calling.name());
        navigateToCall(args);
    }

    public boolean isAppInForeground() {
        // True in STARTED and RESUMED, that is, while the activity is visible.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Rings and posts the incoming-call notification; opening it shows the call screen in invite.
     */
    public void showIncomingCarrierCallNotification(String from, String callId) {
        runOnMainThread(() -> {
            // Falls back to the raw id when no contact name is known or the name is empty.
            String name = firstNonEmpty(RuntimeData.getInstance().getContactName(from), from);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity through
            // onNewIntent instead of stacking a new one.
            Intent intent = new Intent(this, MainActivity.class)
                    .putExtra("start_call_fragment", true)
                    .putExtra("caller_id", from)
                    .putExtra("caller_name", name)
                    .putExtra("call_id", callId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, a later notification rewrites the
            // extras of the same PendingIntent, so the newest caller and call id win.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = getSystemService(NotificationManager.class);
            // Channels exist only from Android 8.0; creating one that already exists again does
            // not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CALL_CHANNEL_ID,
                        "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
            }
            // The full-screen intent can bring up the call screen directly, for example on a
            // locked device; PRIORITY_HIGH serves systems older than channels.
            manager.notify(CALL_NOTIFICATION_ID, new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Incoming Call")
                    .setContentText("From: " + name)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true)
                    .setAutoCancel(true)
                    .build());

            // Any ringtone still sounding, including the push service's, stops first, so two never
            // ring at once.
            stopCarrierCallRingtone();
            carrierCallRingtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // getRingtone can return null, for instance when no default ringtone can be loaded,
            // and then the call is announced silently.
            if (carrierCallRingtone != null) {
                carrierCallRingtone.play();
            }
        });
    }

    /** Releases what an incoming or ongoing call held: ringtones, its notification, the wake lock. */
    public void onCallEnded() {
        stopCarrierCallRingtone();
        // Cancels the notification posted by showIncomingCarrierCallNotification.
        getSystemService(NotificationManager.class).cancel(CALL_NOTIFICATION_ID);
        WakeManager.releaseCallWakeLock();
    }

    public void refreshRecentView() {
        // The list reloads only while the recent screen exists; otherwise nothing happens.
        if (RecentFragment.INSTANCE != null) {
            RecentFragment.INSTANCE.loadRecords();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items whose ids match a graph destination navigate there; any other item falls
        // through to the default.
        return NavigationUI.onNavDestinationSelected(item, navController) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp returns false at the start of the graph, and the default handling runs then.
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    /** The call screen asks for BLUETOOTH_CONNECT through this activity, so the answer goes on to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code is passed on, so the fragment must check requestCode itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (CallFragment.INSTANCE != null) {
            CallFragment.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer MainActivity may already have stored itself before this one is destroyed, and
        // that reference must survive.
        if (instance == this) {
            instance = null;
        }
    }
}
