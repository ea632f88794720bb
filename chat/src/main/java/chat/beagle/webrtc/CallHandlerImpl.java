/*
 * Receives call and data-channel events from the Carrier WebRTC client and routes them into the
 * app's UI and shared state. An invite records the caller and call details in the RuntimeData
 * singleton. When no call screen exists, it then shows a notification or hands the call to an open
 * MessagesFragment. When a call screen exists and the caller matches the cached answer, it answers
 * at once. Activation and end events go to the live CallFragment.INSTANCE, or to MainActivity when
 * none exists. Text messages go to an open MessagesActivity or are saved through RuntimeData.
 */
package chat.beagle.webrtc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import chat.beagle.MainActivity;
import chat.beagle.handler.CrashHandler;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.User;
import chat.beagle.ui.call.CallFragment;
import chat.beagle.ui.call.IncomingCallActivity;
import chat.beagle.ui.message.MessagesActivity;
import chat.beagle.ui.message.MessagesFragment;
import chat.beagle.util.XToastUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.elastos.carrier.webrtc.WebrtcClient;
import org.elastos.carrier.webrtc.call.CallHandler;
import org.elastos.carrier.webrtc.call.CallReason;

/**
 * Implementation of CallHandler for WebRTC calls
 */
public class CallHandlerImpl implements CallHandler {
    private static final String TAG = "CallHandlerImpl";
    
    @Override
    public void onInvite(String from, boolean audio, boolean video, boolean data) {
        Log.d(TAG, "onInvite: " + from + ", audio=" + audio + ", video=" + video);
        
        // Get the main activity instance to navigate to the call screen
        MainActivity activity = MainActivity.getInstance();
        // Without MainActivity nothing is stored or shown, so the invite is dropped after logging.
        if (activity == null) {
            Log.e(TAG, "MainActivity instance is null");
            return;
        }
        
        // Generate a unique call ID for better tracking
        String callId = "webrtc_" + System.currentTimeMillis();
        
        // Store the incoming call in RuntimeData for fallback persistence tracking
        RuntimeData.getInstance().setCacheIncomingCall(from);
        // These fields are written before the in-call check below, so a second invite replaces the
        // stored caller and call id even while a call screen is open.
        RuntimeData.getInstance().setCurrentCallId(callId);
        RuntimeData.getInstance().setCurrentCallType(RuntimeData.CallType.WEBRTC_NATIVE);
        RuntimeData.getInstance().setCallDataTimestamp(System.currentTimeMillis());
        RuntimeData.getInstance().setVideoCallEnabled(video);
        
        Log.d(TAG, "Set video call enabled: " + video + " - WebRTC native call data stored for fallback");
        
        // If we're not in a call already, handle the incoming call
        if (CallFragment.INSTANCE == null) {
            // A background app and any non-message screen both take the notification path. Only a
            // visible MessagesFragment gets the call handed to it directly.
            if (!activity.isAppInForeground()) {
                // App is in background, show notification which starts the call when opened
                Log.d(TAG, "App in background, showing WebRTC call notification");
                activity.showIncomingCarrierCallNotification(from, callId);
            } else {
                // App is in foreground - check current UI state
                Log.d(TAG, "App in foreground, checking current UI state");
                Fragment currentFragment = RuntimeData.getInstance().getCurrentFragment();
                
                if (currentFragment instanceof MessagesFragment) {
                    // User is in MessagesFragment - handle directly
                    Log.d(TAG, "In MessagesFragment - using direct call handling");
                    MessagesFragment messagesFragment = (MessagesFragment) currentFragment;
                    messagesFragment.handleIncomingCall(from, callId);
                } else {
                    // User is in React Native screen or unknown state - use notification path
                    Log.d(TAG, "Not in MessagesFragment (likely React Native screen) - using notification path for reliable call display");
                    activity.showIncomingCarrierCallNotification(from, callId);
                }
            }
        } else if (RuntimeData.getInstance().getCacheAnswer() != null && from.equalsIgnoreCase(RuntimeData.getInstance().getCacheAnswer())) {
            // Auto-answer if this matches a cached answer request
            WebrtcClient.getInstance().answerCall();
        }
    }

    @Override
    public void onAnswer() {
        Log.d(TAG, "onAnswer: ");
    }

    @Override
    public void onActive() {
        Log.d(TAG, "onActive: ");
        CallFragment callFragment = CallFragment.INSTANCE;
        // Null means no call screen is showing, so activation is only logged.
        if (callFragment != null) {
            callFragment.setCallStatus(CallFragment.CallStatus.active);
        }
    }

    @Override
    public void onEndCall(CallReason reason) {
        CallFragment callFragment = CallFragment.INSTANCE;
        if (callFragment != null) {
            // REJECT ends the screen through onRejectCall, and every other reason ends it through
            // disconnect.
            switch (reason) {
                case REJECT:
                    CallFragment.INSTANCE.onRejectCall();
                    break;
                default:
                    CallFragment.INSTANCE.disconnect();
                    break;
            }
        } else if (MainActivity.getInstance() != null) {
            // No call screen yet: the incoming call's ringing and notification end with the call.
            MainActivity.getInstance().onCallEnded();
        }
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected: ");
    }

    @Override
    public void onIceDisConnected() {
        Log.d(TAG, "onIceDisConnected: ");
    }

    @Override
    public void onConnectionError(String msg) {
        Log.d(TAG, "onConnectionError: " + msg);
    }

    @Override
    public void onConnectionClosed() {
        Log.d(TAG, "onConnectionClosed: ");
    }

    @Override
    public void onMessage(ByteBuffer buf, boolean binary) {
        // Binary payloads are only logged. Text payloads are decoded as UTF-8 and delivered.
        if (binary) {
            Log.d(TAG, "onMessage: received binary data");
        } else {
            // The array is sized by capacity, so this expects the buffer to hold one message from
            // position zero up to its capacity. Otherwise get throws BufferUnderflowException,
            // which is outside the try below.
            byte[] bytes = new byte[buf.capacity()];
            buf.get(bytes);
            String msg = new String(bytes, Charset.forName("UTF-8"));
            Log.d(TAG, "onMessage: receive string message -> " + msg);
            Log.d(TAG, "onMessage: send reply -> " + msg.concat(" RECEIVED"));
            try {
                if (MessagesActivity.INSTANCE != null)
                    MessagesActivity.INSTANCE.receiveMessage(msg, WebrtcClient.getInstance().getPeerAddress());
                else {
                    // The low 64 bits of a random UUID as a decimal string, which may be negative.
                    String id = Long.toString(UUID.randomUUID().getLeastSignificantBits());
                    // With no chat screen open, the peer address is used for both leading User
                    // arguments and for chatAt, and the message is stored through RuntimeData.
                    Message message = new Message(
                            id, new User(WebrtcClient.getInstance().getPeerAddress(),
                            WebrtcClient.getInstance().getPeerAddress(), null, true), msg);
                    message.setChatAt(WebrtcClient.getInstance().getPeerAddress());
                    RuntimeData.getInstance().saveMessage(message);
                }
                // Both delivery paths end with this toast on the main thread. An exception thrown
                // above skips it.
                MainActivity.runOnMainThread(() -> XToastUtils.info("new message"));
            } catch (Exception e) {
                Log.e(TAG, "onMessage: handle receive message error!", e);
            }
        }
    }
    
    /**
     * Navigate to the call fragment with the given arguments
     * Note: This method delegates to MainActivity to ensure proper FragmentManager handling
     */
    private void navigateToCall(Bundle args) {
        Log.d(TAG, "navigateToCall: Delegating to MainActivity.navigateToCall() for proper FragmentManager handling");
        // Only forwards the bundle to MainActivity's static navigateToCall. No arguments are added
        // here.
        MainActivity.navigateToCall(args);
    }
    
    
    /**
     * 统一处理来电显示 - 确保显示到来电弹窗而不是主界面
     */
    private void handleIncomingCall(String callId, String callerId) {
        try {
            MainActivity activity = MainActivity.getInstance();
            if (activity == null) {
                Log.e(TAG, "MainActivity instance is null");
                return;
            }
            
            // The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
            // required to start an activity from it.
            Context appContext = activity.getApplicationContext();
            
            // 统一使用强制启动来电Activity的方式
            Intent intent = new Intent(appContext, IncomingCallActivity.class);
            // Parameter order is callId first, but each value is stored under its own key:
            // callerId as caller_id and callId as call_id.
            intent.putExtra("caller_id", callerId);
            intent.putExtra("call_id", callId);
            // SINGLE_TOP with CLEAR_TOP makes an existing IncomingCallActivity in the task receive
            // this intent instead of a second instance being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            appContext.startActivity(intent);
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling incoming call", e);
            // After logging, the failure is also passed to CrashHandler as an uncaught exception
            // of the current thread.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
        }
    }
}
