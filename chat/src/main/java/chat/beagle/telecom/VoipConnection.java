/*
 * Models one self-managed VoIP call for Android Telecom. Construction takes a call wake lock and
 * prepares a voice-communication audio focus request. Showing the incoming-call UI and answering
 * each launch MainActivity with the call id so it opens the call screen, and answering also marks
 * the call active and requests focus. Rejecting, hanging up locally, a failed answer or the
 * framework reporting STATE_DISCONNECTED each clear the shared RuntimeData call id and
 * destination, end the telecom call and destroy the connection. cleanup also releases the wake
 * lock and any focus that was granted.
 */
package chat.beagle.telecom;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Log;

import chat.beagle.MainActivity;
import chat.beagle.model.RuntimeData;
import chat.beagle.utils.WakeManager;

public class VoipConnection extends Connection {
    private static final String TAG = "VoipConnection";

    private final Context context;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set true only by a granted request and reset when cleanup abandons focus, so one grant is
     * abandoned at most once.
     */
    private boolean isAudioFocusHeld = false;
    /**
     * Filled by the service through the setters before ringing, then possibly replaced in
     * onShowIncomingCallUi.
     */
    private String callerId;
    private String callId;
    public VoipConnection(Context context) {
        this.context = context;
        initializeAudio();
        acquireWakeLock();

        // Self-managed means the app shows its own call screens instead of the system dialer UI.
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    private void initializeAudio() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

        // Because delayed gain is refused, the request is either granted or denied at once, never
        // left pending.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(this::handleAudioFocusChange)
            .build();
    }

    private void acquireWakeLock() {
        WakeManager.acquireCallWakeLock(context);
    }

    private void handleAudioFocusChange(int focusChange) {
    }

    @Override
    public void onAnswer() {
        // A failure while activating, requesting focus or starting the activity ends the call with
        // cause ERROR and runs cleanup.
        try {
            // The call is made active before focus is requested, so a denial still leaves it
            // active.
            setActive();
            requestAudioFocus();
            
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("start_call_fragment", true);
            intent.putExtra("call_id", callId);
            // NEW_TASK is needed because the context may not be an Activity, and CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity forward and hands it the intent instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                          Intent.FLAG_ACTIVITY_CLEAR_TOP |
                          Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error in onAnswer", e);
            setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
            cleanup();
        }
    }

    private void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(audioFocusRequest);
        // A denial is only logged and the answered call continues.
        isAudioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Audio focus request denied");
        }
    }

    @Override
    public void onReject() {
        // REJECTED is set first so it stays the recorded cause when the state change triggers
        // cleanup.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        RuntimeData.getInstance().setCurrentCallId(null);
        RuntimeData.getInstance().setCacheCallingDestination(null);
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            telecomManager.endCall();
        }
        destroy();
    }

    @Override
    public void onDisconnect() {
        // cleanup releases the wake lock and focus and already sets LOCAL and destroys the
        // connection before the next two calls.
        cleanup();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();
        
        // When the connection carries extras, their values replace the ids from the setters, and a
        // missing key makes the field null.
        Bundle extras = getExtras();
        if (extras != null) {
            callerId = extras.getString("caller_id");
            callId = extras.getString("call_id");
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("start_call_fragment", true);
        intent.putExtra("caller_id", callerId);
        intent.putExtra("call_id", callId);
        // Only the incoming-call launch asks for the screen to be woken.
        intent.putExtra("wake_screen", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                       Intent.FLAG_ACTIVITY_CLEAR_TOP |
                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * This can run twice for one call. setDisconnected below triggers
     * onStateChanged(STATE_DISCONNECTED), which calls cleanup again. The isHeld and flag checks
     * keep the lock and focus from being released twice. A cause set before (REJECTED, ERROR)
     * stays; LOCAL is set only when the connection is not disconnected yet.
     */
    private void cleanup() {
        WakeManager.releaseCallWakeLock();
        
        if (isAudioFocusHeld && audioManager != null && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            isAudioFocusHeld = false;
        }

		// These shared ids are cleared even on the second pass, which changes nothing.
		RuntimeData.getInstance().setCurrentCallId(null);
		RuntimeData.getInstance().setCacheCallingDestination(null);
		if (getState() != STATE_DISCONNECTED) {
			setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
		}
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            telecomManager.endCall();
        }
		destroy();
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // Every route into STATE_DISCONNECTED, including setDisconnected from this class, ends up
        // here.
        if (state == STATE_DISCONNECTED) {
            cleanup();
        }
    }

    /**
     * Called by the service right after construction, before the connection starts ringing.
     */
    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }
}
