/*
 * Receives Firebase Cloud Messaging data messages and turns them into call events. Hangup, cancel
 * and decline messages tear down the current call, while call and invite messages store the call
 * in RuntimeData and bring up the call screen. Each message is handled under a partial wake lock,
 * which the finally block releases. When the app's own process is in the foreground, MainActivity
 * is started directly with the call extras. Otherwise a full-screen call notification with Answer
 * and Decline actions is posted and the default ringtone is played through the static
 * currentRingtone. A new push token is registered under the carrier user id.
 */
package chat.beagle.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;
import chat.beagle.telecom.VoipConnectionService;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.ui.call.IncomingCallActivity;
import chat.beagle.util.PushUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFCMService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";
    /**
     * Public and static, so it outlives a single service instance and code outside this class can
     * reach the ringtone started for a background call; each new background call stops the old one
     * before replacing it.
     */
    public static Ringtone currentRingtone;
    private TelecomManager telecomManager;
    private PhoneAccountHandle phoneAccountHandle;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "VoipConnectionService onCreate CALLED - Service starting");
        Toast.makeText(this, "VoipConnectionService started", Toast.LENGTH_SHORT).show();
        
        // These fields are set once per service instance, before any message is delivered to it.
        telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        ComponentName componentName = new ComponentName(this, VoipConnectionService.class);
        phoneAccountHandle = new PhoneAccountHandle(componentName, "VoipConnectionService");
    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM message received!");
        // Keep the CPU awake while the message is processed
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeagleChat:FCMWakeLock");
        // The timeout frees the lock after 30,000 ms even if the finally block never runs;
        // normally the finally block releases it sooner.
        wakeLock.acquire(30000); // 30 seconds for FCM processing
        
        try {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "FCM data received: " + data.toString());

            String action = data.get("action");
            Log.d(TAG, "FCM action: '" + action + "'");
            
            // Handle FCM cancellation immediately to clear RuntimeData
            if ("hangup".equals(action) || "cancel".equals(action) || "decline".equals(action)) {
                Log.d(TAG, "FCM hangup/cancel/decline received - clearing RuntimeData");
                // The open call screen of that call closes as on a remote hang-up, which ends its ringing.
                CallFragment screen = CallFragment.INSTANCE;
                String endedCallId = data.get("callId");
                // A hangup without a callId closes any open call screen; one with a callId closes
                // it only when it matches the stored current call, so a hangup for call B leaves
                // call A's screen alone. The comparison reads the stored id, so it has to come
                // before clearCacheCallData below.
                if (screen != null && (endedCallId == null || endedCallId.equals(RuntimeData.getInstance().getCurrentCallId()))) {
                    // Posted to the main thread because FCM delivers messages on a background
                    // thread, where the fragment's views must not be touched.
                    MainActivity.runOnMainThread(screen::disconnect);
                }
                // Cleared whether or not a screen matched; the ringtone stop and the notification
                // cancel below also run in every case.
                RuntimeData.getInstance().clearCacheCallData();
                MainActivity.stopCarrierCallRingtone();
                // This is the same id the background call notification is posted under, so this
                // removes it.
                NotificationManagerCompat.from(this).cancel(MainActivity.CALL_NOTIFICATION_ID);
                return;
            }
            
            // Only process call and invite actions for incoming calls
            if (action == null || (!action.equals("call") && !action.equals("invite"))) {
                Log.d(TAG, "FCM message is not an incoming call (action='" + action + "'), ignoring");
                return;
            }
            
            Log.d(TAG, "FCM action is valid for incoming call processing: " + action);
            
            String callerId = data.get("userId");
            String callId = data.get("callId");
            String channel = data.get("channel");
            // Kept as a string: only the exact value "true" enables video further down, so null,
            // "1" or "TRUE" all mean an audio call.
            String hasVideo = data.get("hasVideo");
            String callerName = data.get("callName");
            
            // Without a callId the message is only logged as an error; callerId, channel and the
            // other fields may be null and are passed on as they are.
            if (callId != null) {
                Log.d(TAG, "Processing incoming call - callerId: " + callerId + ", callId: " + callId + ", channel: " + channel);
                
                // Store call data in RuntimeData with timestamp
                long currentTime = System.currentTimeMillis();
                
                // Check if FCM message is still fresh (at most 60 seconds old)
                long fcmSentTime = remoteMessage.getSentTime();
                if (fcmSentTime > 0) {
                    // Integer division truncates, so a message sent 60,999 ms ago counts as 60 s
                    // old and is processed, while one sent 61,000 ms ago counts as 61 s old and is
                    // dropped. A device clock behind the sender gives a negative age, which also
                    // passes.
                    long messageAge = (currentTime - fcmSentTime) / 1000; // Age in seconds
                    if (messageAge > 60) { // 1 minute timeout
                        Log.d(TAG, "⏰ FCM message is " + messageAge + " seconds old - ignoring (>10 seconds)");
                        return;
                    }
                    Log.d(TAG, "⏰ FCM message age: " + messageAge + " seconds - processing");
                } else {
                    Log.w(TAG, "⏰ No FCM sent time available - processing anyway");
                }
                
                // Store in RuntimeData
                RuntimeData.getInstance().setCurrentCallId(callId);
                RuntimeData.getInstance().setCacheIncomingCall(callerId);
                if (!"true".equals(hasVideo)) {
                    RuntimeData.getInstance().setVideoCallEnabled(false);
                } else {
                    RuntimeData.getInstance().setVideoCallEnabled(true);
                }
                RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.SOCKET_IO);
                // The timestamp is the local receive time, not the FCM sent time.
                RuntimeData.getInstance().setCallDataTimestamp(currentTime);
                Log.d(TAG, "📞 FCM call data stored in RuntimeData with timestamp: " + currentTime);
                
                // Check if app is in foreground
                boolean isInForeground = isAppInForeground(this);
                Log.d(TAG, "App in foreground: " + isInForeground);
                
                if (isInForeground) {
                    // App in foreground - Launch activity directly
                    Log.d(TAG, "App is in foreground, launching call UI directly");
                    
                    Intent callActivityIntent = new Intent(this, MainActivity.class);
                    callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                               Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                               Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top of its task
                    // receives these extras as a new intent instead of being recreated.
                    callActivityIntent.putExtra("start_call_fragment", true);
                    callActivityIntent.putExtra("caller_id", callerId);
                    callActivityIntent.putExtra("call_id", callId);
                    callActivityIntent.putExtra("call_channel", channel);
                    callActivityIntent.putExtra("has_video", hasVideo);
                    callActivityIntent.putExtra("caller_name", callerName);
                    callActivityIntent.putExtra("wake_screen", true);
                    
                    startActivity(callActivityIntent);
                    Log.d(TAG, "✅ Foreground call activity started");
                } else {
                    // App in background/closed - Create notification with fullScreenIntent
                    Log.d(TAG, "App is in background, creating notification and full-screen intent");
                    
                    // Any failure while building or posting the notification is caught below and
                    // only logged; RuntimeData keeps the stored call either way.
                    try {
                        // Create full-screen intent
                        Intent fullScreenIntent = new Intent(this, MainActivity.class);
                        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                                  Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                  Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        fullScreenIntent.putExtra("start_call_fragment", true);
                        fullScreenIntent.putExtra("caller_id", callerId);
                        fullScreenIntent.putExtra("call_id", callId);
                        fullScreenIntent.putExtra("call_channel", channel);
                        fullScreenIntent.putExtra("has_video", hasVideo);
                        fullScreenIntent.putExtra("caller_name", callerName);
                        fullScreenIntent.putExtra("wake_screen", true);
                        fullScreenIntent.putExtra("from_notification", true);
                        // A fresh action for each message makes this intent differ from earlier
                        // ones, so getActivity creates a new PendingIntent instead of rewriting an
                        // old one under request code 2000.
                        fullScreenIntent.setAction("FULLSCREEN_CALL_" + System.currentTimeMillis());
                        
                        // Request codes 2000, 2001 and 2002 keep the full-screen, answer and
                        // decline PendingIntents apart from one another; Android 12 and later
                        // requires a mutability flag, here FLAG_MUTABLE.
                        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                                this, 2000, fullScreenIntent, 
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        );
                        
                        final String CHANNEL_ID = "call_channel_id";
                        
                        // Create MAX priority notification channel
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel fullScreenChannel = new NotificationChannel(
                                CHANNEL_ID,
                                "Incoming Calls",
                                NotificationManager.IMPORTANCE_HIGH
                            );
                            fullScreenChannel.setDescription("Critical incoming call notifications - bypass DND");
                            fullScreenChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                            fullScreenChannel.setBypassDnd(true); // Critical: bypass Do Not Disturb
                            // A silent channel keeps the notification from sounding over the
                            // ringtone played below.
                            fullScreenChannel.setSound(null, null); // We handle ringtone separately
                            notificationManager.createNotificationChannel(fullScreenChannel);
                            
                            Log.d(TAG, "✅ MAX priority notification channel created with DND bypass");
                        }
                        
                        int smallIconResId = android.R.drawable.ic_menu_call; // Default fallback
                        // getDrawable throws when the resource can't be loaded, so the launcher
                        // icon is used only after this probe succeeds.
                        try {
                            // Try to get a custom icon if available
                            getResources().getDrawable(R.drawable.ic_launcher);
                            smallIconResId = R.drawable.ic_launcher;
                        } catch (Exception e) {
                            // Use fallback icon
                            Log.d(TAG, "Using fallback icon: android.R.drawable.ic_menu_call");
                        }
                        
                        // Create separate PendingIntent for ANSWER action
                        Intent answerIntent = new Intent(this, MainActivity.class);
                        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                             Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                             Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        answerIntent.putExtra("start_call_fragment", true);
                        answerIntent.putExtra("caller_id", callerId);
                        answerIntent.putExtra("call_id", callId);
                        answerIntent.putExtra("call_channel", channel);
                        answerIntent.putExtra("has_video", hasVideo);
                        answerIntent.putExtra("caller_name", callerName);
                        answerIntent.putExtra("wake_screen", true);
                        answerIntent.putExtra("from_notification", true);
                        answerIntent.putExtra("notification_action", "answer");
                        // As with the full-screen intent, the timestamped action keeps this
                        // PendingIntent from matching an earlier one; besides its action, only the
                        // notification_action extra sets it apart from the full-screen intent.
                        answerIntent.setAction("ANSWER_CALL_" + System.currentTimeMillis()); // Unique action
                        
                        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                                this, 2001, answerIntent, 
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        );
                        
                        // Create separate PendingIntent for DECLINE action
                        Intent declineIntent = new Intent(this, MainActivity.class);
                        // Unlike the other two, this action is fixed. Each new call's decline
                        // intent therefore matches the previous one under request code 2002, and
                        // FLAG_UPDATE_CURRENT overwrites its extras with this call's ids.
                        declineIntent.setAction("DECLINE_CALL");
                        declineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                              Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                              Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // No start_call_fragment, wake_screen or caller_name extra is set, so
                        // MainActivity gets only the ids, the channel and the decline marker.
                        declineIntent.putExtra("call_id", callId);
                        declineIntent.putExtra("caller_id", callerId);
                        declineIntent.putExtra("call_channel", channel);
                        declineIntent.putExtra("notification_action", "decline");
                        
                        PendingIntent declinePendingIntent = PendingIntent.getActivity(
                                this, 2002, declineIntent, 
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        );
                        
                        // The full-screen intent and a tap on the notification body open the call
                        // screen ringing; only the Answer action answers.
                        NotificationCompat.Builder fullScreenBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                                .setSmallIcon(smallIconResId)
                                .setContentTitle("Incoming Call")
                                .setContentText("From: " + (callerId == null ? "" : callerId))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                .setFullScreenIntent(fullScreenPendingIntent, true)
                                .setContentIntent(fullScreenPendingIntent) // Default click action
                                .setAutoCancel(true) // Auto-dismiss when action is taken
                                .setOngoing(true) // Keep notification active during call
                                .setVibrate(null)
                                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                .addAction(android.R.drawable.ic_menu_call, "Answer", answerPendingIntent) // Separate Answer action
                                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePendingIntent); // Separate Decline action
                        
                        // Check notification permissions
                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                        
                        // Only logged; notify still runs below either way.
                        if (!notificationManagerCompat.areNotificationsEnabled()) {
                            Log.w(TAG, "⚠️ Notifications are disabled for this app");
                        }
                        
                        // Show the notification with fullScreenIntent
                        notificationManagerCompat.notify(MainActivity.CALL_NOTIFICATION_ID, fullScreenBuilder.build());
                        Log.d(TAG, "✅ Background call notification created and displayed");
                        
                        try {
                            MainActivity.getInstance();
                        } catch (Exception e) {
                            Log.d(TAG, "Could not check MainActivity ringtone status");
                        }
                        
                        // Play incoming call ringtone
                        try {
                            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            // A ringtone still playing from an earlier call is stopped before a new
                            // one takes its place.
                            if (currentRingtone != null) {
                                currentRingtone.stop();
                            }
                            // getRingtone can return null, which the check below covers; a freshly
                            // created Ringtone is not yet playing, so play normally runs.
                            currentRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                            if (currentRingtone != null && !currentRingtone.isPlaying()) {
                                currentRingtone.play();
                                Log.d(TAG, "🔔 FCM ringtone started playing");
                            } else {
                                Log.w(TAG, "⚠️ FCM ringtone is null or already playing");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Failed to play FCM ringtone", e);
                        }
                        
                    } catch (Exception notificationError) {
                        Log.e(TAG, "❌ Error creating background notification", notificationError);
                    }
                }
            } else {
                Log.e(TAG, "No callId in FCM message, ignoring");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error processing FCM message", e);
        } finally {
            // Always release wake lock
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages: ");
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
        Log.d(TAG, "onMessageSent: " + s);
    }

    @Override
    public void onSendError(@NonNull String s, @NonNull Exception e) {
        super.onSendError(s, e);
        Log.d(TAG, "onSendError: " + s);
    }

    @Override
    public void onNewToken(@NonNull  String s) {
        super.onNewToken(s);
        Log.d(TAG, "onNewToken received");
        try {
            // If the carrier client or its user id is not available, the exception is caught and
            // only logged, and the token stays unregistered.
            PushUtil.registerToken(CarrierClient.getInstance(this).getCarrier().getUserId(), s, "");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register FCM token", e);
        }
    }

    /**
     * Builds a self-managed account from the given handle, so the app draws its own call UI rather
     * than the system dialer; registration errors are logged, not thrown.
     */
    private void registerPhoneAccount(TelecomManager telecomManager, PhoneAccountHandle handle) {
        try {
            PhoneAccount phoneAccount = PhoneAccount.builder(handle, "WebRTC Demo")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("sip")
                    .build();
            telecomManager.registerPhoneAccount(phoneAccount);
            Log.d(TAG, "Phone account registered successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error registering phone account", e);
            e.printStackTrace();
        }
    }

    private void checkAndRequestPermission() {
        // Without READ_PHONE_NUMBERS the permission screen is started in a new task and
        // handleIncomingCall does not run; with it, the call screen is started right away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            // Launch permission request activity
            Intent intent = new Intent(this, PermissionRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Permission already granted, handle incoming call
            handleIncomingCall();
        }
    }

    private void handleIncomingCall() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The phone-number read sits inside the try, so a SecurityException from it skips
            // starting IncomingCallActivity and is only logged.
            telephonyManager.getLine1Number();
            
            // Launch the incoming call screen
            Intent callIntent = new Intent(this, IncomingCallActivity.class);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (SecurityException e) {
            Log.e(TAG, "Error handling incoming call", e);
        }
    }

    private void showIncomingCallNotification(String callerId, String callId) {
        // Create intent for when notification is clicked
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("caller_id", callerId);
        intent.putExtra("call_id", callId);

        // Request code 0, FLAG_IMMUTABLE and the channel call_channel all differ from the
        // notification path above. The notification id is the same CALL_NOTIFICATION_ID, though,
        // so posting this replaces the other call notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create notification channel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                "call_channel",
                "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Incoming call notifications");
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "call_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Incoming Call")
                .setContentText("Someone is calling you")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true) // ensures full-screen intent when locked
                .setAutoCancel(true)
                .setOngoing(true);

        // Show the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(MainActivity.CALL_NOTIFICATION_ID, builder.build());
    }
    
    /**
     * Check if the app is currently in foreground
     */
    private boolean isAppInForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // A null list and any exception both count as background, so the notification path is
            // the fallback.
            if (appProcesses == null) {
                Log.d(TAG, "isAppInForeground: appProcesses is null, assuming background");
                return false;
            }
            String packageName = context.getPackageName();
            Log.d(TAG, "isAppInForeground: Checking for package: " + packageName);
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                Log.d(TAG, "Process: " + appProcess.processName + ", importance: " + appProcess.importance);
                // Only the process named exactly after the package counts, so a secondary process
                // named with a suffix does not. IMPORTANCE_FOREGROUND also excludes lower states
                // such as IMPORTANCE_VISIBLE.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                    Log.d(TAG, "✅ App is in foreground");
                    return true;
                }
            }
            Log.d(TAG, "❌ App is in background");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking app foreground state", e);
            return false;
        }
    }
}
