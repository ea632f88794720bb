/*
 * Handles an incoming call without showing its own screen. onCreate reads the caller and call ids
 * from the launching intent and stores them in RuntimeData. It then sets up the socket call state
 * early and works out a display name for the caller. Finally it forwards everything to
 * MainActivity in the invite state and finishes itself. The wake and button helpers further down
 * work on the same callId field but are not reached from onCreate.
 */
package chat.beagle.ui.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.handler.CrashHandler;
import chat.beagle.model.RuntimeData;
import chat.beagle.socketio.SocketCallManager;

import org.elastos.carrier.FriendInfo;

/**
 * Handles an incoming call by forwarding it to the call fragment in MainActivity
 */
public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    /**
     * Both ids come from the "caller_id" and "call_id" intent extras in onCreate and stay null
     * until then.
     */
    private String callerId;
    private String callId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "IncomingCallActivity onCreate: UI shown, about to play ringtone");

        try {
            // Get call ID and caller ID from intent
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                callerId = extras.getString("caller_id");
                callId = extras.getString("call_id");
                Log.d(TAG, "IncomingCallActivity got callerId: " + callerId + ", callId: " + callId);
                // Both ids are required, so a missing one ends the activity before RuntimeData or
                // the socket layer is touched.
                if (callerId == null || callId == null) {
                    Log.e(TAG, "Missing required call information");
                    finish();
                    return;
                }
            }
            // The forwarded intent below carries the caller as "talkTo" but not the call id, so
            // RuntimeData is where this call's id is kept.
            RuntimeData.getInstance().setCacheIncomingCall(callerId);
            RuntimeData.getInstance().setCurrentCallId(callId);
            Log.d(TAG, "Caller ID: " + callerId);

            // Initialize the socket currentCall controller early
            try {
                SocketCallManager socketManager = SocketCallManager.getInstance(getApplicationContext());
                // The false flag is passed through as given. A failure here is only logged, so
                // name lookup and forwarding still run.
                socketManager.getSocketProvider().ensureIncomingCallInitialized(callId, callerId, false);
            } catch (Exception e) {
                Log.w(TAG, "Failed to initialize socket currentCall early: " + e.getMessage());
                // Continue - better to show UI than to crash entirely
            }

            // Get caller's name from runtime data or use caller ID as fallback
            String callerName = RuntimeData.getInstance().getContactName(callerId);
            // Names are tried in this order: the RuntimeData contact name, then the Carrier friend
            // name, then the raw id. For example, an unknown caller "abc" with no friend name is
            // shown as "abc".
            if (callerName == null || callerName.isEmpty()) {
                // Try to get name from Carrier
                try {
                    CarrierClient carrierClient = CarrierClient.getInstance(getApplicationContext());
                    FriendInfo friendInfo = carrierClient.getCarrier().getFriend(callerId);
                    if (friendInfo != null && friendInfo.getName() != null && !friendInfo.getName().isEmpty()) {
                        callerName = friendInfo.getName();
                    } else {
                        callerName = callerId; // Use ID as fallback
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not fetch caller name from Carrier: " + e.getMessage());
                    callerName = callerId; // Use ID as fallback
                }
            }

            Bundle args = new Bundle();
            args.putString("talkTo", callerId);
            args.putString("name", callerName);
            args.putString("status", CallFragment.CallStatus.invite.name());


            // Launch MainActivity with the call fragment
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("start_call_fragment", true);
            intent.putExtras(args);
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity on top of its task gets this
            // intent instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_CLEAR_TOP |
                           Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // Close this activity
            finish();
        } catch (Exception e) {
            // Extra safety net: log and report crash
            Log.e(TAG, "Error in onCreate", e);
            // The exception goes straight to CrashHandler instead of being rethrown, so finish()
            // below still runs and the activity closes.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            // Do not crash; try to close activity gracefully
            finish();
        }
    }
    
    private void handleScreenWake() {
        // From API 27 these Activity methods do the work that the window flags in the else branch
        // do on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            // For older versions, use flags (deprecated but still works)
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
    }
    
    private void setupButtons() {
        findViewById(R.id.answer_button).setOnClickListener(v -> answerCall());
        findViewById(R.id.decline_button).setOnClickListener(v -> declineCall());
    }
    
    private void answerCall() {
        try {
            // Launch MainActivity with the call id
            Intent callIntent = new Intent(this, MainActivity.class);
            callIntent.putExtra("start_call_fragment", true);
            callIntent.putExtra("call_id", callId);
            // These are the same flags as in onCreate. The finally block closes this activity
            // whether or not the launch throws.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_CLEAR_TOP |
                              Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(callIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start MainActivity", e);
        } finally {
            finish();
        }
    }

    private void declineCall() {
        finish();
    }
}
