/*
 * Runs the screen for one voice or video call. onCreateView reads the peer id, status and display
 * name from the fragment arguments, then picks how the call's status is shown and whether a
 * ringtone plays. Answer, reject and hangup are sent over whichever signalling path RuntimeData
 * reports for the call: Socket.IO, a Carrier friend message or the WebRTC client. Other code
 * reaches the live screen through the static INSTANCE to push status changes and log lines, and
 * each change ends in renderView on the main thread. A notification "answer" or "decline" is
 * replayed two seconds after creation. disconnect() releases the media objects, leaves the screen,
 * saves a call record, a chat message and a call log, and clears the cached call data.
 */
package chat.beagle.ui.call;

import android.Manifest;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.CallRecord;
import chat.beagle.model.Contact;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.Message;
import chat.beagle.model.RuntimeData;
import chat.beagle.model.User;
import chat.beagle.model.UserMessage;
import chat.beagle.socketio.SocketCallManager;
import chat.beagle.ui.recent.RecentFragment;
import chat.beagle.util.PushUtil;
import chat.beagle.util.XToastUtils;

import com.stfalcon.chatkit.utils.DateFormatter;
import com.xuexiang.xui.widget.alpha.XUIAlphaButton;
import com.xuexiang.xui.widget.picker.widget.OptionsPickerView;
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.elastos.carrier.FriendInfo;
import org.elastos.carrier.webrtc.WebrtcClient;
import org.elastos.carrier.webrtc.util.WebRTCAudioManager;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Fragment for making and receiving calls using WebRTC.
 */
public class CallFragment extends Fragment {
    private static final String TAG = "call_fragment";
    /**
     * Bundle keys read in onCreateView. The debug logging there reads the same literal strings, so
     * renaming a key means changing both places.
     */
    public static final String ARG_TALK_TO = "talkTo";
    public static final String ARG_STATUS = "status";
    public static final String ARG_NAME = "name";
    /**
     * Set as the first step of onCreateView and cleared as the last step of onDestroyView. It is
     * null whenever no call view exists, so outside callers must check it before use.
     */
    public static CallFragment INSTANCE;

    /**
     * The lowercase constant names matter. getCallStatus matches name() exactly, and renderView
     * writes name() into the subtitle. renderView's switch has no case for disconnected, so that
     * status leaves the button groups as they were.
     */
    public enum CallStatus {
        connecting, calling, invite, active, reject, disconnected;

        /**
         * Case-sensitive linear search: "active" maps to active, but "Active" or a null label
         * returns null. Callers keep their previous status when they get null.
         */
        public static CallStatus getCallStatus(String label){
            for (CallStatus callStatus : CallStatus.values()){
                if(callStatus.name().equals(label)){
                    return callStatus;
                }
            }
            return null;
        }
    }

    /**
     * Formats the date text of the CallRecord written in disconnect(), using the default locale
     * and time zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Request code matched in onRequestPermissionsResult to resume startCall after the Bluetooth
     * prompt.
     */
    private static final int PERMISSION_REQUEST_BLUETOOTH = 1;
    // Set to View.INVISIBLE to hide, View.VISIBLE to show
    private static final int TEST_VISIBLE = View.INVISIBLE;

    /**
     * Both renderers are released and set to null by disconnect() and onDestroyView(). Code that
     * may run later must check them for null first, as setCallStatus does.
     */
    private SurfaceViewRenderer remoteVideoRenderer;
    private SurfaceViewRenderer localVideoRenderer;
    private LinearLayout callContentLayout;
    private LinearLayout callingLayout;
    private LinearLayout callRejectLayout;
    private TextView callBigTitleText;
    private TextView callTitleText;
    private TextView callSubtitleText;
    private ImageButton speakerButton;
    private ImageButton hangupButton;
    private ImageButton muteButton;
    private ImageButton cancelButton;
    private ImageButton recallButton;
    private LinearLayout toolBtnLayout;
    private ImageButton messageButton;
    private ImageButton switchCameraButton;
    private ImageButton toggleCameraButton;
    private LinearLayout callInviteLayout;
    private ImageButton rejectButton;
    private ImageButton answerButton;
    /**
     * Test-only status picker. Its layout is hidden or shown through TEST_VISIBLE in initViews.
     */
    private XUIAlphaButton selectCallStatusBtn;

    private LinearLayout testLayout;
    /**
     * Picker entries, in the order shown to the user. selectedStatus is an index into this array,
     * so reordering it changes which entry is preselected.
     */
    private String[] callStatusOptions = { CallStatus.invite.name(), CallStatus.active.name(), CallStatus.calling.name(), CallStatus.reject.name() };
    private int selectedStatus;
    private LinearLayout callLogContainer;
    private TextView centeredCallLogView;
    /**
     * Bound to the main looper, so appendCallLog and clearCallLog can be called from any thread
     * and still touch views safely.
     */
    private Handler logHandler = new Handler(Looper.getMainLooper());

    /**
     * Flipped by tapping the remote video while the call is active. When false, renderView hides
     * every control group and the content layout.
     */
    private boolean showHud = true;
    private boolean videoOn = true;
    private boolean speakerOn = false;
    private boolean mute = false;
    /**
     * Defaults to invite when the arguments carry no valid status. That default drives the
     * ringtone in onCreateView and makes callOut false.
     */
    private CallStatus callStatus = CallStatus.invite;
    private String talkTo = "";
    private String talkToName = "";
    private String talkToShow = "";
    /**
     * talkStart is set by the first renderView in the active state and talkEnd by disconnect().
     * Their difference is the duration stored in the chat message and the call log.
     */
    private Date talkStart;
    private Date talkEnd;
    /**
     * Together these two flags decide what disconnect() writes. An incoming call (callOut false)
     * that was never answered is also added to the missed calls.
     */
    private boolean callOut = false;
    private boolean answered = false;
    /**
     * Non-null only between playRingtone and a stopRingtone that found it playing.
     */
    private Ringtone ringtone;
    /**
     * Created only for Carrier or native WebRTC calls on devices that are not tablets. Otherwise
     * it stays null, and the speaker button then changes only the UI flag.
     */
    private WebRTCAudioManager audioManager;

    /**
     * The order matters here: views and listeners are wired first, arguments then set the status
     * and names, and renderView runs last so the first layout matches the final status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Always log when CallFragment is created
        Log.d(TAG, "\ud83c\udfaf CallFragment onCreateView called - CALL WINDOW SHOULD BE SHOWING!");
        // Published before anything else, so status updates or log lines that arrive while the
        // view is being built find this instance.
        INSTANCE = this;
        View v = inflater.inflate(R.layout.fragment_call, container, false);

        // ===========================================
        // Hide bottom menu bar when in call
        // ===========================================
        MainActivity.toggleBottomMenu(false);

        // initViews must run before initListeners and renderView, which dereference the views
        // without null checks.
        initViews(v);
        initListeners();

        // Any exception while reading the arguments is logged and shown as a toast. Creation still
        // continues with whatever fields were set, falling back to an empty peer and the invite
        // status.
        try{
            String talkTo = getArguments().getString(ARG_TALK_TO);
            String status = getArguments().getString(ARG_STATUS);
            String name = getArguments().getString(ARG_NAME);
            
            // Try both bundle and intent for action detection
            String notificationAction = null;
            // Extra call details the notification may put in the bundle. They are logged, and
            // call_type can restore a lost call type.
            String bundleCallId = null, bundleCallChannel = null, bundleCallType = null, bundleHasVideo = null;
            
            if (getArguments() != null) {
                // Get all arguments from bundle
                notificationAction = getArguments().getString("notification_action");
                bundleCallId = getArguments().getString("call_id");
                bundleCallChannel = getArguments().getString("call_channel");
                bundleCallType = getArguments().getString("call_type");
                bundleHasVideo = getArguments().getString("has_video");
                
                // Debug all the incoming call information
                Log.d(TAG, "=== CallFragment Bundle Arguments ===");
                Log.d(TAG, "onCreateView: talkTo (t) = " + getArguments().getString("talkTo"));
                Log.d(TAG, "onCreateView: name (n) = " + getArguments().getString("name"));
                Log.d(TAG, "onCreateView: status (s) = " + getArguments().getString("status"));
                Log.d(TAG, "onCreateView: notificationAction from bundle = " + notificationAction);
                Log.d(TAG, "onCreateView: bundleCallId = " + bundleCallId);
                Log.d(TAG, "onCreateView: bundleCallChannel = " + bundleCallChannel);
                Log.d(TAG, "onCreateView: bundleCallType = " + bundleCallType);
                Log.d(TAG, "onCreateView: bundleHasVideo = " + bundleHasVideo);
                
                // Also debug RuntimeData state
                String runtimeCallId = RuntimeData.getInstance().getCurrentCallId();
                RuntimeData.CallType runtimeCallType = RuntimeData.getInstance().getCurrentCallType();
                String runtimeIncomingCaller = RuntimeData.getInstance().getCacheIncomingCall();
                
                Log.d(TAG, "=== RuntimeData State ===");
                Log.d(TAG, "runtimeCallId = " + runtimeCallId);
                Log.d(TAG, "runtimeCallType = " + runtimeCallType);
                Log.d(TAG, "runtimeIncomingCaller = " + runtimeIncomingCaller);
                
                // If RuntimeData is missing call type, try to restore from bundle
                if (runtimeCallType == null && bundleCallType != null) {
                    try {
                        RuntimeData.CallType restoredCallType = RuntimeData.CallType.valueOf(bundleCallType);
                        RuntimeData.getInstance().setCurrentCallType(restoredCallType);
                        Log.d(TAG, "\ud83d\udd27 Set call type from bundle backup: " + restoredCallType);
                    } catch (Exception e) {
                        Log.w(TAG, "\u26a0\ufe0f Failed to parse call type from bundle: " + bundleCallType, e);
                    }
                }
                
                // If bundle doesn't have the action, try to get from original activity intent
                if (TextUtils.isEmpty(notificationAction)) {
                    if (getActivity() != null && getActivity().getIntent() != null) {
                        notificationAction = getActivity().getIntent().getStringExtra("notification_action");
                        Log.d(TAG, "onCreateView: notificationAction from Intent = " + notificationAction);
                    }
                }
                
                if (!TextUtils.isEmpty(notificationAction)) {
                    Log.d(TAG, "\ud83d\udcf1 Final notification action detected: " + notificationAction);
                } else {
                    Log.d(TAG, "\ud83d\udcf1 No notification action found in bundle or intent");
                }
            }

            // An empty or missing peer id keeps the default "", so talkToShow also ends up empty.
            if(!TextUtils.isEmpty(talkTo)){
                this.talkTo = talkTo;
            }
            // An unknown or missing status string gives null here, and the invite default stays in
            // effect.
            CallStatus callStatus = CallStatus.getCallStatus(status);
            Log.d(TAG, "onCreateView: status = " + callStatus);
            if(null != callStatus){
                this.callStatus = callStatus;
            }
            
            // Set talkToName based on call status
            // For incoming calls (invite status), prefer the caller name from notification
            // For outgoing calls, use contact name lookup
            if (CallStatus.invite.equals(this.callStatus)) {
                // Incoming call - use caller name from notification if provided
                if (!TextUtils.isEmpty(name)) {
                    // A name passed with an incoming call wins. Otherwise the lookup goes to the
                    // contact name, then the Carrier friend name, and finally the raw peer id.
                    talkToName = name;
                } else {
                    // Fallback: try to get name from contacts, then show user ID
                    talkToName = RuntimeData.getInstance().getContactName(this.talkTo);
                    if (TextUtils.isEmpty(talkToName) && !TextUtils.isEmpty(this.talkTo)) {
                        // Try to fetch the carrier display name for the caller
                        try {
                            // getFriend can throw, for example when the caller is not a friend on
                            // Carrier. The catch then falls back to the raw id, so the big title
                            // is never empty while a peer id exists.
                            FriendInfo info = CarrierClient.getInstance(requireContext().getApplicationContext())
                                    .getCarrier().getFriend(this.talkTo);
                            if (info != null && info.getName() != null && !info.getName().isEmpty()) {
                                talkToName = info.getName();
                            } else {
                                talkToName = this.talkTo;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Could not fetch caller name from Carrier: " + e.getMessage());
                            talkToName = this.talkTo;
                        }
                    }
                }
            } else {
                // Outgoing call - use contact name lookup
                talkToName = RuntimeData.getInstance().getContactName(this.talkTo);
                // Outgoing calls skip the Carrier lookup: the contact name is used if there is
                // one, otherwise the raw id.
                if (TextUtils.isEmpty(talkToName) && !TextUtils.isEmpty(this.talkTo)) {
                    // If no contact name found and talkTo is not empty, use talkTo as name
                    talkToName = this.talkTo;
                }
            }
            
            // Format talkToShow for display
            if (!TextUtils.isEmpty(this.talkTo)) {
                // Ids of up to 20 characters are shown whole. A 46-character id becomes its first
                // 10 characters, "...", and its last 5, which is 18 characters in all.
                talkToShow = this.talkTo;
                // If talkTo is longer than 20 characters, show first 10 + "..." + last 5
                if (this.talkTo.length() > 20) {
                    talkToShow = this.talkTo.substring(0, 10) + "..." + this.talkTo.substring(this.talkTo.length() - 5);
                }
            } else {
                talkToShow = this.talkTo;
            }
            // Every status other than invite counts as outgoing, including active and reject
            // passed in by the arguments. disconnect() uses this flag to choose the sender of the
            // chat message and the direction of the call log.
            callOut = !CallStatus.invite.equals(this.callStatus);
            
            // Handle notification actions after a delay
            if ("answer".equals(notificationAction) || "decline".equals(notificationAction)) {
                Log.d(TAG, "\ud83d\udd14 Notification action detected: " + notificationAction);
                Log.d(TAG, "\u23f3 Delaying action execution for proper call window initialization...");
                
                // Clear the notification action from the intent to prevent reuse
                if (getActivity() != null && getActivity().getIntent() != null) {
                    // Removing the extra stops a later CallFragment, created from the same
                    // activity intent, from replaying the action.
                    getActivity().getIntent().removeExtra("notification_action");
                    Log.d(TAG, "\ud83e\uddf9 Cleared notification_action from activity intent to prevent reuse");
                }
                
                // The lambda needs an effectively final copy, because notificationAction is
                // reassigned above.
                final String finalNotificationAction = notificationAction;
                
                // Use longer delay to ensure call window is fully initialized
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // handleNotificationAction rechecks talkTo and answered when it runs. A manual
                    // answer during the 2000 ms delay therefore makes the replayed action a no-op.
                    handleNotificationAction(finalNotificationAction);
                }, 2000); // 2 second delay for full initialization
            }
        }catch (Exception e){
            Log.e(TAG, "onCreateView: get argument error", e);
            XToastUtils.error("get arguments error.");
        }

        // Play ringtone if this is an incoming call
        if (CallStatus.invite.equals(this.callStatus)) {
            // The ringtone choice uses the status from the arguments, before the call_answered
            // extra below is applied.
            playRingtone();
        }

        // A call already answered from outside this screen starts as active
        boolean isAnswered = getActivity() != null && getActivity().getIntent() != null
                ? getActivity().getIntent().getBooleanExtra("call_answered", false) : false;
        // Marking the call active here means the first renderView records talkStart. answered =
        // true keeps it out of the missed calls.
        if (isAnswered) {
            this.callStatus = CallStatus.active;
            this.answered = true;
        }

        // startCall runs here only while RuntimeData holds no calling destination. On Android 12
        // (S) and later it first needs BLUETOOTH_CONNECT, and when a prompt is shown the call
        // starts from onRequestPermissionsResult instead.
        if(null == RuntimeData.getInstance().getCacheCallingDestination()){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_BLUETOOTH);
                } else {
                    startCall();
                }
            } else {
                    startCall();
                }
        }

        // Called directly on the creating thread, which is the main thread for onCreateView.
        this.renderView();
        return v;
    }

    /**
     * Runs on every view teardown, including system back, which never reaches disconnect(). The
     * cached call data is therefore cleared even when no record is written.
     */
    @Override
    public void onDestroyView() {
        // Clear runtime data when the call window is closed
        RuntimeData.getInstance().clearCacheCallData();
        Log.d(TAG, "\ud83d\udcde Cleared RuntimeData after close call window");
        
        // Stop ringtone if still playing
        stopRingtone();

        // Leaving by system back skips disconnect(): the renderers and audio routing go with the view.
        if (null != localVideoRenderer) {
            localVideoRenderer.release();
            localVideoRenderer = null;
        }
        if (null != remoteVideoRenderer) {
            remoteVideoRenderer.release();
            remoteVideoRenderer = null;
        }
        if (null != audioManager) {
            audioManager.stop();
            audioManager = null;
        }
        
        // The bottom menu comes back and INSTANCE is cleared only after the fragment's own
        // teardown.
        super.onDestroyView();
        
        // ===========================================
        // Show bottom menu bar when call ends
        // ===========================================
        MainActivity.toggleBottomMenu(true);
        
    INSTANCE = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the Bluetooth request is handled. A denial shows a toast and the call is never
        // started, so video rendering and the audio manager stay off for this screen.
        if (requestCode == PERMISSION_REQUEST_BLUETOOTH) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Permission granted, continue with Bluetooth-dependent functionality
                startCall();
            } else {
                // Permission denied, show a message
                Toast.makeText(requireContext(), "Bluetooth permission is required for this feature", Toast.LENGTH_LONG).show();
            }
        }
    }

   /**
    * Sets up media for the current call. Video calls attach both renderers to the WebRTC client;
    * audio calls remove them from the layout. The audio manager is then chosen by call type. The
    * renderers must not have been released by disconnect() before this runs.
    */
   public void startCall() {
       if(RuntimeData.getInstance().isVideoCallEnabled()){
           // Only render video for video calls
           WebrtcClient.getInstance().renderVideo(localVideoRenderer, remoteVideoRenderer);
           localVideoRenderer.setVisibility(View.VISIBLE);
           remoteVideoRenderer.setVisibility(View.VISIBLE);
           switchCameraButton.setVisibility(View.VISIBLE);
           toggleCameraButton.setVisibility(View.VISIBLE);
       }else{
           // For audio calls, hide video renderers
           localVideoRenderer.setVisibility(View.GONE);
           remoteVideoRenderer.setVisibility(View.GONE);
           switchCameraButton.setVisibility(View.GONE);
           toggleCameraButton.setVisibility(View.GONE);
       }
       
       // Check call type before initializing audio manager
       RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
       Log.d(TAG, "startCall - Call type: " + callType);
       
       // Only initialize Elastos audio manager for Carrier/WebRTC calls
       if (callType == RuntimeData.CallType.CARRIER_PROTOCOL || callType == RuntimeData.CallType.WEBRTC_NATIVE) {
           // Skip Elastos WebRTC audio manager on tablets
           if (isTabletDevice()) {
               Log.w(TAG, "\ud83d\udd27 TABLET FIX: Detected tablet device - skipping Elastos WebRTC audio manager to prevent crashes. Using standard Android audio management.");
               audioManager = null; // No audio manager - tablets use standard Android audio management
           } else {
               Log.d(TAG, "Attempting to initialize Elastos WebRTC audio manager for Carrier/WebRTC call");
               try {
                   // Get audio manager instance
                   audioManager = WebRTCAudioManager.create(this.getContext());
                   // Start audio manager with device change callback
                   audioManager.start(this::onAudioManagerDevicesChanged);
                   Log.d(TAG, "\u2705 Elastos WebRTC audio manager initialized and started successfully");
               } catch (Exception e) {
                   Log.w(TAG, "\u26a0\ufe0f Failed to initialize/start Elastos WebRTC audio manager on phone - continuing without it", e);
                   audioManager = null; // Don't fail the call if audio manager fails
               }
           }
       } else if (callType == RuntimeData.CallType.SOCKET_IO) {
           Log.d(TAG, "Using standard Android audio management for Socket.IO call");
           // Socket.IO calls never use the Carrier WebRTC audio manager.
           audioManager = null; // No audio manager for Socket.IO calls
       } else {
           Log.w(TAG, "Unknown call type, skipping audio manager initialization");
           audioManager = null;
       }

   }

    /**
     * Only stores the flag and re-renders. renderView reads neither this flag nor mute, so the
     * real device switch happens in the speaker button listener.
     */
    public void toggleSpeaker(boolean on){
        this.speakerOn = on;
        MainActivity.runOnMainThread(this::renderView);
    }

    /**
     * Same pattern as toggleSpeaker: the WebRTC audio track is switched by the mute button
     * listener, not here.
     */
    public void toggleMute(boolean on){
        this.mute = on;
        MainActivity.runOnMainThread(this::renderView);
    }


    /**
     * Public entry point for status changes from signalling code, possibly on another thread. All
     * view work here is posted to the main thread.
     */
    public void setCallStatus(CallStatus callStatus){
        this.callStatus = callStatus;
        // A connected call is no longer an unanswered invite, whose timeout would end it.
        if (callStatus == CallStatus.active) {
            RecentFragment.DISCONNECT_HANDLER.removeCallbacks(RecentFragment.DISCONNECT_CALLBACK);
        }
        Log.d(TAG, "setCallStatus to " + callStatus);
        
        // Stop ringtones when call is answered, rejected or connecting
        if (callStatus == CallStatus.active || callStatus == CallStatus.reject || callStatus == CallStatus.connecting) {
            Log.d(TAG, "Stopping ringtone due to status change: " + callStatus);
            stopRingtone();
            // Also stop any Carrier call ringtones
            MainActivity.stopCarrierCallRingtone();
        }
        
        // Set up video renderers when a video call becomes active
        if (callStatus == CallStatus.active && RuntimeData.getInstance().isVideoCallEnabled() && 
            localVideoRenderer != null && remoteVideoRenderer != null) {
            Log.d(TAG, "Call active - ensuring video renderers are set up (safe approach)");
            // The renderer setup is the same as on the answer path. The local preview is mirrored
            // and drawn as an aspect-fit overlay, while the remote video fills the area beneath
            // it. Setting it again on every active transition is harmless to the layout.
            MainActivity.runOnMainThread(() -> {
                try {
                    // Always ensure the renderer layers are correctly set (idempotent)
                    localVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    localVideoRenderer.setZOrderMediaOverlay(true);
                    localVideoRenderer.setMirror(true);
                    localVideoRenderer.setEnableHardwareScaler(true);
                    localVideoRenderer.setVisibility(View.VISIBLE);

                    remoteVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    remoteVideoRenderer.setZOrderMediaOverlay(false);
                    remoteVideoRenderer.setMirror(false);
                    remoteVideoRenderer.setEnableHardwareScaler(false);
                    remoteVideoRenderer.setVisibility(View.VISIBLE);

                    switchCameraButton.setVisibility(View.VISIBLE);
                    toggleCameraButton.setVisibility(View.VISIBLE);

                    // ALWAYS start rendering when call becomes active, regardless of previous state
                    WebrtcClient.getInstance().setVideoEnable(true);
                    WebrtcClient.getInstance().renderVideo(localVideoRenderer, remoteVideoRenderer);
                    Log.d(TAG, "\u2705 Video rendering re-triggered on call active (main thread)");
                } catch (Exception e) {
                    Log.e(TAG, "\u274c Error setting up video on call active", e);
                }
            });
        }
        
        MainActivity.runOnMainThread(this::renderView);
    }

    /**
     * Only the peer id changes. talkToName and talkToShow keep the values worked out in
     * onCreateView, so the titles stay the same.
     */
    public void setTalkTo(String talkTo) {
        this.talkTo = talkTo;
        MainActivity.runOnMainThread(this::renderView);
    }

    public String getTalkTo() {
        return talkTo;
    }

    public void toggleVideoOn(boolean on){
        this.videoOn = on;
        MainActivity.runOnMainThread(this::renderView);
    }

    /**
     * Reached only from a remote-video tap while the call is active.
     */
    private void toggleShowHud(){
        this.showHud = !this.showHud;
        MainActivity.runOnMainThread(this::renderView);
    }

    // Rejects the current call and closes the call screen
    public void onRejectCall() {
        // Stop ringtone immediately when rejecting
        stopRingtone();
        // Also stop any Carrier call ringtones
        MainActivity.stopCarrierCallRingtone();
        
        // The reject signal depends on the call type. The finally block always calls disconnect(),
        // so the screen closes and a call record is written even if sending fails.
        try {
            // Get call type and necessary IDs
            RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
            String callId = RuntimeData.getInstance().getCurrentCallId();
            // The cached incoming caller is the only target for the Carrier reject message. When
            // it is null, no Carrier message is sent.
            String callerId = RuntimeData.getInstance().getCacheIncomingCall();
            
            Log.d(TAG, "onRejectCall - Call type: " + callType + ", CallId: " + callId);
            
            // Handle Socket.io calls
            if (callType == RuntimeData.CallType.SOCKET_IO) {
                Log.d(TAG, "Rejecting Socket.io call");
                SocketCallManager.getInstance(requireContext()).rejectCall(callId);
                SocketCallManager.getInstance(requireContext()).getSocketProvider().disconnect();
            }
            // Handle Carrier protocol calls
            else if (callType == RuntimeData.CallType.CARRIER_PROTOCOL) {
                Log.d(TAG, "Rejecting Carrier protocol call");
                try {
                    // Send reject message via Carrier protocol
                    JSONObject object = new JSONObject();
                    object.put(PushUtil.PayloadKey.callId.name(), callId);
                    object.put(PushUtil.PayloadKey.action.name(), "reject");
                    
                    // Send to caller
                    if (callerId != null) {
                        Contact receiver = new Contact();
                        receiver.setId(callerId);
                        // An online peer gets the message directly. Otherwise it is queued with
                        // addCacheMessage for later delivery.
                        if (RuntimeData.getInstance().isCarrierReady() && RuntimeData.getInstance().isContactOnline(new ContactWallet(receiver))) {
                            CarrierClient.getInstance(MainActivity.getInstance()).getCarrier().sendFriendMessage(
                                callerId, 
                                object.toString(), 
                                (friendId, state) -> {
                                    // Did send reject notification
                                }
                            );
                            Log.d(TAG, "Sent reject message to: " + callerId);
                        } else {
                            RuntimeData.getInstance().addCacheMessage(new UserMessage(callerId, object.toString()));
                            Log.d(TAG, "Cached reject message for offline user: " + callerId);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error sending Carrier reject message", e);
                }
                
                // Also try WebRTC reject for Carrier calls
                try {
                    // A reject through the WebRTC client is tried as well. Its exception is only
                    // logged, since the client may not hold a session for this call.
                    WebrtcClient.getInstance().rejectCall();
                } catch (Exception e) {
                    Log.w(TAG, "WebRTC reject failed (may not be active)", e);
                }
            }
            // Handle WebRTC native calls
            else if (callType == RuntimeData.CallType.WEBRTC_NATIVE) {
                Log.d(TAG, "Rejecting WebRTC native call");
                WebrtcClient.getInstance().rejectCall();
            }
            // Fallback - try all methods
            else {
                Log.w(TAG, "Call type unknown, using fallback reject logic");
                // Try Socket.io first if callId available
                if (callId != null) {
                    try {
                        SocketCallManager.getInstance(requireContext()).rejectCall(callId);
                    } catch (Exception e) {
                        Log.w(TAG, "Socket.io reject failed", e);
                    }
                }
                // Then WebRTC
                try {
                    WebrtcClient.getInstance().rejectCall();
                } catch (Exception e) {
                    Log.w(TAG, "WebRTC reject failed", e);
                }
            }
            
            // Try to cleanup call state
            if (MainActivity.getInstance() != null) {
                // Lets MainActivity end its call state before disconnect() takes down this screen.
                MainActivity.getInstance().onCallEnded();
            }
        } catch (Exception e) {
            Log.e(TAG, "Reject call error", e);
        } finally {
            disconnect();
        }
    }
    
    /**
     * Must run on the main thread, because it writes to views. It is the only place where
     * talkStart is first set. Each status shows exactly one of three button groups: the invite
     * group for invite, the reject group for reject, and the calling group for connecting, calling
     * and active.
     */
    private void renderView() {
        Log.d(TAG, "renderView: " + callStatus);

        if(null != callBigTitleText){
            callBigTitleText.setText(!TextUtils.isEmpty(talkToName) ? talkToName : "");
        }
        if(null != callTitleText){
            callTitleText.setText(!TextUtils.isEmpty(talkToShow) ? talkToShow : "");
        }

        // The first render while active starts the talk time.
        if(callStatus == CallStatus.active && talkStart == null){
            setTalkStart(new Date());
        }

        // Speaker, message and mute are set back to TEST_VISIBLE on each render. The active case
        // then shows speaker and mute, and the message button is never made visible here.
        speakerButton.setVisibility(TEST_VISIBLE);
        messageButton.setVisibility(TEST_VISIBLE);
        muteButton.setVisibility(TEST_VISIBLE);

        //set tool bar options
        switch (callStatus) {
            case reject:
                toolBtnLayout.setVisibility(View.INVISIBLE);
                callingLayout.setVisibility(View.INVISIBLE);
                callRejectLayout.setVisibility(View.VISIBLE);
                callInviteLayout.setVisibility(View.INVISIBLE);
                callSubtitleText.setText(callStatus.name());
                break;

            case active:
                toolBtnLayout.setVisibility(View.VISIBLE);
                callingLayout.setVisibility(View.VISIBLE);
                callRejectLayout.setVisibility(View.INVISIBLE);
                callInviteLayout.setVisibility(View.INVISIBLE);
                callSubtitleText.setText(callStatus.name());
                speakerButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
                break;

            case connecting:
                // For regular connecting state
                toolBtnLayout.setVisibility(View.INVISIBLE);
                callingLayout.setVisibility(View.VISIBLE);
                callRejectLayout.setVisibility(View.INVISIBLE);
                callInviteLayout.setVisibility(View.INVISIBLE);
                callSubtitleText.setText(callStatus.name());
                break;
            case calling:
                // For outgoing calls
                toolBtnLayout.setVisibility(View.INVISIBLE);
                callingLayout.setVisibility(View.VISIBLE);
                callRejectLayout.setVisibility(View.INVISIBLE);
                callInviteLayout.setVisibility(View.INVISIBLE);
                callSubtitleText.setText(callStatus.name());
                break;

            case invite:
                toolBtnLayout.setVisibility(View.INVISIBLE);
                callingLayout.setVisibility(View.INVISIBLE);
                callRejectLayout.setVisibility(View.INVISIBLE);
                callInviteLayout.setVisibility(View.VISIBLE);
                callSubtitleText.setText(callStatus.name());
                break;
        }

        //set content view
        callContentLayout.setVisibility(View.VISIBLE);

        //set visibility by show hud
        if(!showHud){
            toolBtnLayout.setVisibility(View.INVISIBLE);
            callingLayout.setVisibility(View.INVISIBLE);
            callRejectLayout.setVisibility(View.INVISIBLE);
            callInviteLayout.setVisibility(View.INVISIBLE);
            callContentLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Every view the fragment uses comes from fragment_call. A missing id would leave a null field
     * that later code dereferences.
     */
    private void initViews(View v) {
        remoteVideoRenderer = v.findViewById(R.id.remote_video_view);
        localVideoRenderer = v.findViewById(R.id.local_video_view);
        callContentLayout = v.findViewById(R.id.call_content);
        callingLayout = v.findViewById(R.id.call_btn_layout_calling);
        callRejectLayout = v.findViewById(R.id.call_btn_layout_reject);
        callBigTitleText = v.findViewById(R.id.call_content_big_title);
        callTitleText = v.findViewById(R.id.call_content_title);
        callSubtitleText = v.findViewById(R.id.call_content_subtitle);
        speakerButton = v.findViewById(R.id.call_btn_speaker);
        hangupButton = v.findViewById(R.id.call_btn_hangup);
        muteButton = v.findViewById(R.id.call_btn_mute);
        cancelButton = v.findViewById(R.id.call_btn_cancel);
        recallButton = v.findViewById(R.id.call_btn_recall);
        toolBtnLayout = v.findViewById(R.id.tool_btn_layout);
        messageButton = v.findViewById(R.id.tool_btn_message);
        switchCameraButton = v.findViewById(R.id.tool_btn_switch_camera);
        toggleCameraButton = v.findViewById(R.id.tool_btn_camera);
        callInviteLayout = v.findViewById(R.id.call_btn_layout_invite);
        rejectButton = v.findViewById(R.id.call_btn_reject);
        answerButton = v.findViewById(R.id.call_btn_answer);

        selectCallStatusBtn = v.findViewById(R.id.btn_call_status_select);

        testLayout = v.findViewById(R.id.test_layout);
        // The test panel follows the same TEST_VISIBLE switch as the spare buttons.
        testLayout.setVisibility(TEST_VISIBLE);
        callLogContainer = v.findViewById(R.id.call_log_container);
        centeredCallLogView = v.findViewById(R.id.centered_call_log_view);
    }

    /**
     * Wires every button. The handlers for answer, reject and hangup send signalling that depends
     * on the call type and share the same ordering: stop ringtones, signal the peer, then end the
     * call state.
     */
    private void initListeners() {
        // Handle speaker button click
        speakerButton.setOnClickListener(view -> {
            // The assignment inside the argument flips the field first and then passes the new
            // value. For example, false becomes true, and true is both stored and rendered.
            toggleSpeaker(this.speakerOn = !this.speakerOn);

            RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
            if (audioManager != null && (callType == RuntimeData.CallType.CARRIER_PROTOCOL || callType == RuntimeData.CallType.WEBRTC_NATIVE)) {
                // Use Elastos WebRTC audio manager API for Carrier/WebRTC calls
                audioManager.selectAudioDevice(this.speakerOn ? WebRTCAudioManager.AudioDevice.SPEAKER_PHONE : WebRTCAudioManager.AudioDevice.EARPIECE);
                Log.d(TAG, "Speaker toggled via Elastos audio manager: " + this.speakerOn);
            } else {
                // Without an audio manager, speaker toggle is handled by the UI state only
                Log.d(TAG, "Speaker toggled (no Elastos audio manager): " + this.speakerOn);
            }
        });

        // Handle switch camera button click
        switchCameraButton.setOnClickListener(view -> {
            WebrtcClient.getInstance().switchCamera();
        });

        // Message button has no action
        messageButton.setOnClickListener(view -> {

        });

        // Handle camera button click
        toggleCameraButton.setOnClickListener(view -> {
            // Flips videoOn and then enables or disables the local video track to match.
            toggleVideoOn(this.videoOn = !this.videoOn);
            XToastUtils.info(this.videoOn ? "camera on" : "camera off");

            // Enable or disable the local video track
            WebrtcClient.getInstance().setVideoEnable(this.videoOn);
        });

        // Handle mute button click
        muteButton.setOnClickListener(view -> {
            toggleMute(this.mute = !this.mute);
            // The audio track is enabled exactly when mute is false.
            WebrtcClient.getInstance().setAudioEnable(!this.mute);
        });

        // Handle hangup button click
        hangupButton.setOnClickListener(view -> {
            // The hangup signal depends on the call type. The final disconnect() sits outside the
            // try block, so it runs whether or not signalling threw.
            try {
                // Get call type and necessary IDs
                RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
                String callId = RuntimeData.getInstance().getCurrentCallId();
                String callerId = RuntimeData.getInstance().getCacheIncomingCall();
                String calleeId = RuntimeData.getInstance().getCacheCallingDestination();
                
                Log.d(TAG, "Hangup button clicked - Call type: " + callType + ", CallId: " + callId);
                
                // Hangup based on call type
                if (callType == RuntimeData.CallType.SOCKET_IO) {
                    // Socket.io call - just disconnect socket
                    Log.d(TAG, "Hanging up Socket.io call");
                    SocketCallManager.getInstance(requireContext()).getSocketProvider().disconnect();
                } 
                else if (callType == RuntimeData.CallType.CARRIER_PROTOCOL) {
                    // Carrier protocol call - send hangup message
                    Log.d(TAG, "Hanging up Carrier protocol call");
                    try {
                        // Send hangup message via Carrier protocol
                        JSONObject object = new JSONObject();
                        object.put(PushUtil.PayloadKey.callId.name(), callId);
                        object.put(PushUtil.PayloadKey.action.name(), "hangup");
                        
                        // Determine the correct destination to send to
                        String targetDestination = callerId != null ? callerId : calleeId;
                        if (targetDestination != null) {
                            Contact receiver = new Contact();
                            receiver.setId(targetDestination);
                            if (RuntimeData.getInstance().isCarrierReady() && RuntimeData.getInstance().isContactOnline(new ContactWallet(receiver))) {
                                CarrierClient.getInstance(MainActivity.getInstance()).getCarrier().sendFriendMessage(
                                    targetDestination, 
                                    object.toString(), 
                                    (friendId, state) -> {
                                        // Did send hangup notification
                                    }
                                );
                                Log.d(TAG, "Sent hangup message to: " + targetDestination);
                            } else {
                                RuntimeData.getInstance().addCacheMessage(new UserMessage(targetDestination, object.toString()));
                                Log.d(TAG, "Cached hangup message for offline user: " + targetDestination);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending Carrier hangup message", e);
                    }
                    
                    // Also try WebRTC hangup for Carrier calls
                    try {
                        WebrtcClient.getInstance().hangupCall();
                    } catch (Exception e) {
                        Log.w(TAG, "WebRTC hangup failed (may not be active)", e);
                    }
                } 
                else if (callType == RuntimeData.CallType.WEBRTC_NATIVE) {
                    // WebRTC native call - use WebRTC hangup only
                    Log.d(TAG, "Hanging up WebRTC native call");
                    WebrtcClient.getInstance().hangupCall();
                } 
                else {
                    // Fallback - try all hangup methods
                    Log.w(TAG, "Call type unknown, trying all hangup methods");
                    try {
                        WebrtcClient.getInstance().hangupCall();
                    } catch (Exception e) {
                        Log.w(TAG, "WebRTC hangup failed", e);
                    }
                    try {
                        SocketCallManager.getInstance(requireContext()).getSocketProvider().disconnect();
                    } catch (Exception e) {
                        Log.w(TAG, "Socket.io disconnect failed", e);
                    }
                }
                
                // Stop ringtone after hangup
                stopRingtone();
                // Also stop any Carrier call ringtones
                MainActivity.stopCarrierCallRingtone();
                
                // Cleanup call state
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().onCallEnded();
                }
            } catch (Exception e) {
                Log.e(TAG, "initListeners: hangup call error.", e);
            }
            disconnect();
        });

        // Cancel sends no signalling to the peer. It only tears down the screen and records the
        // call.
        cancelButton.setOnClickListener(view -> disconnect());

        // Handle recall button click
        recallButton.setOnClickListener(view -> {
            XToastUtils.info("recall");
        try {
                // Recall reuses this screen for a new outgoing call to the same peer. If makeCall
                // throws, a toast is shown and the screen is closed.
                setCallStatus(CallStatus.calling);
            WebrtcClient.getInstance().makeCall(talkTo);
        } catch (Exception e) {
                Log.e(TAG, "initListeners: recall error.", e);
            XToastUtils.error("make call error!!!");
            disconnect();
        }
        });

        
        // Handle reject button click
        rejectButton.setOnClickListener(view -> {
            // Call our common reject method
            onRejectCall();
        });

        // Handle answer button click
        answerButton.setOnClickListener(view -> {
            try {
                answered = true;
                
                // Stop ringtone when answering
                stopRingtone();
                // Also stop any Carrier call ringtones
                MainActivity.stopCarrierCallRingtone();
                
                setCallStatus(CallStatus.connecting);
                
                // Get call type and necessary IDs
                RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
                String callId = RuntimeData.getInstance().getCurrentCallId();
                String callerId = RuntimeData.getInstance().getCacheIncomingCall();
                
                // Add debug logging
                Log.d(TAG, "Answer button clicked - Call type: " + callType + ", CallId: " + callId + ", CallerId: " + callerId);
                
                boolean isVideoCallEnabled = RuntimeData.getInstance().isVideoCallEnabled();
                Log.d(TAG, "Incoming call - isVideoCall: " + isVideoCallEnabled);
                
                // For Carrier/WebRTC calls, ensure Elastos audio manager is initialized
                if (audioManager == null && (callType == RuntimeData.CallType.CARRIER_PROTOCOL || callType == RuntimeData.CallType.WEBRTC_NATIVE)) {
                    if (isTabletDevice()) {
                        Log.w(TAG, "\ud83d\udd27 TABLET FIX: Detected tablet device - skipping Elastos WebRTC audio manager for answer button to prevent crashes. Using standard Android audio management.");
                        // No audio manager - tablets use standard Android audio management
                    } else {
                        try {
                            Log.d(TAG, "Initializing Elastos audio manager for incoming Carrier call");
                            audioManager = WebRTCAudioManager.create(this.getContext());
                            audioManager.start(this::onAudioManagerDevicesChanged);
                        } catch (Exception e) {
                            Log.w(TAG, "\ud83d\udd27 TABLET FIX: Failed to initialize/start Elastos audio manager for incoming call - continuing without it", e);
                            audioManager = null; // Don't fail the call if audio manager fails
                        }
                    }
                } else if (callType == RuntimeData.CallType.SOCKET_IO) {
                    Log.d(TAG, "Skipping Elastos audio manager for Socket.IO incoming call");
                }
                
                // Initialize video rendering for video calls
                if (isVideoCallEnabled) {
                    Log.d(TAG, "Incoming video call - setting up video rendering (Safe approach)");
                    try {
                        // Setup renderers before enabling video
                        localVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        localVideoRenderer.setZOrderMediaOverlay(true);
                        localVideoRenderer.setMirror(true);
                        localVideoRenderer.setEnableHardwareScaler(true);
                        localVideoRenderer.setVisibility(View.VISIBLE);
                        
                        remoteVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        remoteVideoRenderer.setZOrderMediaOverlay(false);
                        remoteVideoRenderer.setMirror(false);
                        remoteVideoRenderer.setEnableHardwareScaler(false);
                        remoteVideoRenderer.setVisibility(View.VISIBLE);
                        
                        // Show camera buttons
                        switchCameraButton.setVisibility(View.VISIBLE);
                        toggleCameraButton.setVisibility(View.VISIBLE);
                        
                        // Call renderVideo with a small delay
                        MainActivity.runOnMainThread(() -> {
                            // Small delay to ensure UI is ready
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    // Enable video after the delay
                                    WebrtcClient.getInstance().setVideoEnable(true);
                                    // Always call renderVideo to ensure rendering setup is complete
                                    WebrtcClient.getInstance().renderVideo(localVideoRenderer, remoteVideoRenderer);
                                    Log.d(TAG, "\u2705 Video rendering called with delay for incoming call (main thread)");
                                } catch (Exception e) {
                                    Log.e(TAG, "\u274c Error calling delayed renderVideo", e);
                                }
                            }, 500); // 500ms delay to ensure everything is ready
                        });
                        Log.d(TAG, "\u2705 Video rendering setup completed for incoming call (safe approach)");
                    } catch (Exception e) {
                        Log.e(TAG, "\u274c Error setting up video for incoming call", e);
                    }
                } else {
                    Log.d(TAG, "Incoming audio call - hiding video elements");
                    // For audio calls, hide video components
                    localVideoRenderer.setVisibility(View.GONE);
                    remoteVideoRenderer.setVisibility(View.GONE);
                    switchCameraButton.setVisibility(View.GONE);
                    toggleCameraButton.setVisibility(View.GONE);
                }
                
                // Process based on call type
                if (callType == RuntimeData.CallType.SOCKET_IO) {
                    // Socket.io incoming call
                    Log.d(TAG, "Answering Socket.io call");
                    performSocketIOAnswer();
                } 
                else if (callType == RuntimeData.CallType.CARRIER_PROTOCOL) {
                    // Carrier protocol incoming call
                    Log.d(TAG, "Answering Carrier protocol call");
                    // The Carrier branch records the caller as answered and sends "accept", but
                    // leaves the status at connecting. performCarrierAnswer, on the notification
                    // path, sets active right after sending.
                    RuntimeData.getInstance().setCacheAnswer(callerId);
                    
                    // Send accept message via Carrier
                    JSONObject object = new JSONObject();
                    object.put(PushUtil.PayloadKey.callId.name(), callId);
                    object.put(PushUtil.PayloadKey.action.name(), "accept");
                    
                    Contact receiver = new Contact();
                    receiver.setId(callerId);
                    if (RuntimeData.getInstance().isCarrierReady() && RuntimeData.getInstance().isContactOnline(new ContactWallet(receiver))) {
                        CarrierClient.getInstance(MainActivity.getInstance()).getCarrier().sendFriendMessage(
                            callerId, 
                            object.toString(), 
                            (friendId, state) -> {
                                // Did send accept message via Carrier
                            }
                        );
                    } else {
                        RuntimeData.getInstance().addCacheMessage(new UserMessage(callerId, object.toString()));
                    }
                } 
                else if (callType == RuntimeData.CallType.WEBRTC_NATIVE) {
                    // WebRTC native incoming call
                    Log.d(TAG, "Answering WebRTC native call");
                    // A native WebRTC answer goes straight through the client. The active status
                    // then comes from whichever code calls setCallStatus next.
                    RuntimeData.getInstance().setCacheAnswer(callerId);
                    WebrtcClient.getInstance().answerCall();
                } 
                else {
                    // Fallback - detect call type from call id
                    Log.w(TAG, "Call type unknown, using fallback logic");
                    // With no call type, the call id decides the path. An id starting with
                    // "webrtc_" means WebRTC, any other non-null id means Socket.IO, and a null id
                    // tries a direct WebRTC answer.
                    if (callId != null && callId.startsWith("webrtc_")) {
                        // WebRTC call (legacy pattern)
                        Log.d(TAG, "Fallback: Detected WebRTC native call from callId prefix");
                        RuntimeData.getInstance().setCacheAnswer(callerId);
                        WebrtcClient.getInstance().answerCall();
                    } else if (callId != null) {
                        // Socket.io call
                        Log.d(TAG, "Fallback: Detected Socket.io call");
                        performSocketIOAnswer();
                    } else {
                        // Try WebRTC as last resort
                        Log.d(TAG, "Fallback: Trying WebRTC direct call");
                        WebrtcClient.getInstance().answerCall();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Answer call error", e);
                XToastUtils.error("Answer call error!");
                disconnect();
            }
        });

        selectCallStatusBtn.setOnClickListener(view -> {
            /**
             * 单项动态选择器
             */
            OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), (v, options1, options2, options3) -> {
                //返回的分别是三个级别的选中位置
                CallStatus item = CallStatus.getCallStatus(callStatusOptions[options1]);
                if(null != item){
                    setCallStatus(item);
                }
                selectedStatus = options1;
                return false;
            })
                    .setTitleText("choose call status")
                    .setSelectOptions(selectedStatus)
                    .build();
            pvOptions.setPicker(callStatusOptions);//一级选择器
            pvOptions.show();
        });

        // Tapping the remote video toggles the HUD only in the active state, so controls are never
        // hidden while the call still needs an answer or reject.
        remoteVideoRenderer.setOnClickListener(view -> {
            if(null != callStatus && callStatus.equals(CallStatus.active)){
                toggleShowHud();
            }
        });

    }

    /**
     * Ends the call on this side. It releases the renderers, posts the audio manager stop and the
     * navigation to the main thread, then synchronously saves the record, chat message, call log
     * and missed-call entry, and finally clears the timeout and cached call data. The saving steps
     * read talkTo, talkToName, callOut, answered and talkStart, so those must be correct before it
     * is called.
     */
    public void disconnect() {
        try{
            if(null != localVideoRenderer){
                localVideoRenderer.release();
                localVideoRenderer = null;
            }
        }catch (Exception e){
            Log.e(TAG, "disconnect: release local video renderer error.", e);
        }
        try{
            if(null != remoteVideoRenderer){
                remoteVideoRenderer.release();
                remoteVideoRenderer = null;
            }
        }catch (Exception e){
            Log.e(TAG, "disconnect: release remote video renderer error.", e);
        }
        if(null != audioManager){
            // The stop and the null assignment run later on the main thread. audioManager can
            // therefore still be non-null for the rest of this method.
            MainActivity.runOnMainThread(() -> {
                try{
                    audioManager.stop();
            audioManager = null;
                }catch (Exception e){
                    Log.e(TAG, "disconnect: release audio manager error.", e);
                }
            });
        }

        MainActivity.runOnMainThread(() -> {
            try{
                // Navigate only while the fragment is still attached
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    
                    // The back stack is popped only when there is a previous entry. Otherwise the
                    // contacts tab is opened, and if that throws, the activity is finished.
                    if (navController.getCurrentDestination() != null && navController.getPreviousBackStackEntry() != null) {
                        navController.popBackStack();
                        Log.d(TAG, "\u2705 Successfully navigated back from call screen");
                    } else {
                        Log.w(TAG, "\u26a0\ufe0f Cannot pop back - no previous destination or already at root");
                        // Fallback: navigate explicitly to contacts tab
                        try {
                            navController.navigate(R.id.navigation_contacts);
                            Log.d(TAG, "\u2705 Navigated to contacts screen as fallback");
                        } catch (Exception navEx) {
                            Log.e(TAG, "\u274c Failed to navigate to contacts: " + navEx.getMessage());
                            // Last resort: finish the activity
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().finish();
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "\u26a0\ufe0f Activity or fragment not valid for navigation");
                }
            }catch (Exception e){
                Log.e(TAG, "disconnect: pop back route error.", e);
                // Fallback: finish activity
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } catch (Exception finishEx) {
                    Log.e(TAG, "disconnect: fallback finish activity error.", finishEx);
                }
            }
        });

        try{
            CallRecord record = new CallRecord();
            // Each disconnect adds a new record with a random id. Calling disconnect twice for the
            // same call writes two records.
            record.setId(UUID.randomUUID().toString());
                record.setUserId(talkTo);
            record.setUserName(talkToName);
            Date callDate = new Date();
            record.setDate(SIMPLE_DATE_FORMAT.format(callDate));
            // The same instant is used for the record date and for talkEnd, so both agree exactly.
            record.setDateMillis(callDate.getTime());
            record.setCallOut(callOut);
            record.setAnswered(answered);

            RuntimeData.getInstance().addCallRecord(record);
            
            setTalkEnd(callDate);

            // Save call message to chat window
            String durationStr = "00:00:00";
            long callDurationMillis = 0L;
            // talkStart is set by the first render in the active state. With no active render,
            // talkStart stays null and the duration stays "00:00:00" with 0 ms.
            if (getTalkStart() != null) {
                // Example: talkStart at 10:00:00.000 and disconnect at 10:01:05.000 give 65000 ms,
                // which msecToTime formats. The value is cast to int before formatting.
                callDurationMillis = getTalkEnd().getTime() - talkStart.getTime();
                durationStr = DateFormatter.msecToTime((int)callDurationMillis);
                Log.d(TAG, "duration" + callDurationMillis);
            }
            
            // Include call type in the message - check video call setting
            boolean isVideoCall = RuntimeData.getInstance().isVideoCallEnabled();
            // The chat text is a call-type marker followed by the duration. A call that was never
            // active becomes the marker plus "00:00:00".
            String callType = isVideoCall ? "!!!video!!!" : "!!!audio!!!";
            Log.d(TAG, "Saving call message with type: " + (isVideoCall ? "video" : "audio"));
            
            // The message sender starts as the peer. chatAt ties it to the peer's chat whichever
            // side placed the call.
            Message callRecordMessage = new Message(UUID.randomUUID().toString(), new User(talkTo, talkToName, null, true), callType + durationStr, new Date());
            Log.i(TAG, "disconnect: callRecordMessage = " + (callOut ? "call out" : "call in"));

            callRecordMessage.setChatAt(talkTo);

            // Set the outgoing call is from the current user
            if (callOut) {
                // Outgoing calls show as sent by the local user, and incoming ones as sent by the
                // peer.
                callRecordMessage.getUser().setId(RuntimeData.getInstance().getUserId());
            }
            RuntimeData.getInstance().saveMessage(callRecordMessage);

            // Calls that never reached the active state, with 0 ms duration, are not logged
            // remotely.
            if (callDurationMillis > 0) {
                String localUserId = null;
                try {
                    // The Carrier user id is preferred. RuntimeData's user id is used when Carrier
                    // throws or returns an empty id.
                    localUserId = CarrierClient.getInstance(requireContext()).getCarrier().getUserId();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to fetch carrier user id for call log", e);
                }
                if (TextUtils.isEmpty(localUserId)) {
                    localUserId = RuntimeData.getInstance().getUserId();
                }

                // Direction follows callOut. An outgoing call logs local user to peer, and an
                // incoming one logs peer to local user.
                String logFromId = callOut ? localUserId : talkTo;
                String logToId = callOut ? talkTo : localUserId;

                if (logFromId != null && logToId != null) {
                    PushUtil.logCall(
                            requireContext().getApplicationContext(),
                            logFromId,
                            logToId,
                            isVideoCall,
                            callDurationMillis
                    );
                } else {
                    Log.w(TAG, "Skipping call log, missing call parties");
                }
            }
            
            // Add to missed calls if it's an incoming call that wasn't answered
            if (!callOut && !answered) {
                Log.d(TAG, "Adding missed call for contact: " + talkTo);
                RuntimeData.getInstance().addMissedCall(talkTo);
            }
        }catch (Exception e){
            Log.e(TAG, "disconnect: add call record error", e);
        }
        
        // Clean up all call-related runtime data after call ends; an ended call's invite timeout
        // must not close a later call.
        RecentFragment.DISCONNECT_HANDLER.removeCallbacks(RecentFragment.DISCONNECT_CALLBACK);
        // onDestroyView clears the same data again when the navigation above removes this view.
        RuntimeData.getInstance().clearCacheCallData();
    }

    /**
     * Null until the first active render. disconnect() uses that null to keep the duration at
     * zero.
     */
    public Date getTalkStart() {
        return talkStart;
    }

    public void setTalkStart(Date talkStart) {
        this.talkStart = talkStart;
    }

    public Date getTalkEnd() {
        return talkEnd;
    }

    public void setTalkEnd(Date talkEnd) {
        this.talkEnd = talkEnd;
    }
    
    /**
     * Play ringtone for incoming call
     */
    private void playRingtone() {
        try {
            // Uses the system default ringtone. getRingtone can return null, and then nothing
            // plays.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing ringtone", e);
        }
    }
    
    /**
     * Stop ringtone
     */
    private void stopRingtone() {
        // Only a ringtone that is still playing is stopped and dropped. Calling this more than
        // once, as the answer, reject and status paths do, is a no-op after the first call.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Perform answer action from notification
     */
    private void performAnswerAction() {
        // The notification version of the answer button. It does not set up the audio manager or
        // video. It sets connecting directly, without setCallStatus, so the invite timeout stays
        // armed until an answer helper calls setCallStatus(active).
        Log.d(TAG, "\ud83c\udfaf Performing auto-answer from notification");
        
        // Stop ringtone immediately
        stopRingtone();
        // Also stop any Carrier call ringtones
        MainActivity.stopCarrierCallRingtone();
        answered = true;
        
        // Set status to connecting immediately
        callStatus = CallStatus.connecting;
        
        // Hide the answer/reject buttons by hiding the entire call_btn_layout_invite
        if (callInviteLayout != null) {
            // Hides the answer and reject buttons at once. renderView then keeps the invite group
            // hidden in the connecting state.
            callInviteLayout.setVisibility(View.GONE);
            Log.d(TAG, "\u2705 Hidden answer/reject buttons for auto-answer");
        }
        
        // Update UI immediately for instant feedback
        MainActivity.runOnMainThread(() -> {
            try {
                renderView();
                Log.d(TAG, "\u2705 UI updated for auto-answer");
            } catch (Exception e) {
                Log.e(TAG, "\u274c Error updating UI for auto-answer", e);
            }
        });
        
        // Get call type and necessary IDs
        RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
        String callId = RuntimeData.getInstance().getCurrentCallId();
        String callerId = RuntimeData.getInstance().getCacheIncomingCall();
        
        // Add debug logging
        Log.d(TAG, "\ud83d\udd0d Auto-answer - Call type: " + callType + ", CallId: " + callId + ", CallerId: " + callerId);
        
        // If call type is null, don't try to answer
        if (callType == null) {
            Log.e(TAG, "\u274c Call type is null - cannot auto-answer");
            XToastUtils.error("Call type unknown - please answer manually");
            // Don't call onRejectCall() - let user manually answer or reject
            return;
        }
        
        // Socket.io calls
        if (callType == RuntimeData.CallType.SOCKET_IO) {
            Log.d(TAG, "\ud83c\udf10 Auto-answering Socket.io call");
            performSocketIOAnswer();
        } 
        // Carrier protocol calls
        else if (callType == RuntimeData.CallType.CARRIER_PROTOCOL) {
            Log.d(TAG, "\ud83d\udce1 Auto-answering Carrier protocol call");
            performCarrierAnswer(callId, callerId);
        } 
        // WebRTC native calls - need UI to be ready
        else if (callType == RuntimeData.CallType.WEBRTC_NATIVE) {
            Log.d(TAG, "\ud83d\udcde Auto-answering WebRTC native call");
            // Use retry logic for WebRTC calls
            performWebRTCAnswerWithRetry();
        } 
        // Fallback
        else {
            Log.w(TAG, "\u2753 Call type unknown, using fallback logic");
            if (callId != null && callId.startsWith("webrtc_")) {
                Log.d(TAG, "\ud83d\udd04 Fallback: Detected WebRTC native call from callId prefix");
                // Both native WebRTC and the "webrtc_" fallback go through the retry loop, because
                // the client may not have the incoming session ready yet.
                performWebRTCAnswerWithRetry();
            } else if (callId != null) {
                Log.d(TAG, "\ud83d\udd04 Fallback: Detected Socket.io call");
                performSocketIOAnswer();
            } else {
                Log.d(TAG, "\ud83d\udd04 Fallback: Trying WebRTC direct call");
                performWebRTCAnswerWithRetry();
            }
        }
        
        // Final UI update to ensure everything is correct
        MainActivity.runOnMainThread(() -> {
            // A second render after 1000 ms shows the status that the answer helpers may have set
            // in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    renderView();
                    Log.d(TAG, "\u2705 Final UI update after auto-answer");
                } catch (Exception e) {
                    Log.e(TAG, "\u274c Error in final UI update", e);
                }
            }, 1000); // Wait a bit for the answer to process
        });
    }
    
    /**
     * Perform Carrier protocol answer (same as the answer button)
     */
    private void performCarrierAnswer(String callId, String callerId) {
        // Does the same Carrier steps as the answer button's branch, then reports success and
        // moves straight to active. Any exception shows a toast and leaves the status at
        // connecting.
        Log.d(TAG, "\ud83d\udd27 Performing Carrier answer (like button press)");
        
        try {
            RuntimeData.getInstance().setCacheAnswer(callerId);
            
            // Send accept message via Carrier
            JSONObject object = new JSONObject();
            object.put(PushUtil.PayloadKey.callId.name(), callId);
            object.put(PushUtil.PayloadKey.action.name(), "accept");
            
            Contact receiver = new Contact();
            receiver.setId(callerId);
            if (RuntimeData.getInstance().isCarrierReady() && 
                RuntimeData.getInstance().isContactOnline(new ContactWallet(receiver))) {
                CarrierClient.getInstance(MainActivity.getInstance()).getCarrier().sendFriendMessage(
                    callerId, 
                    object.toString(), 
                    (friendId, state) -> {
                        // Did send accept message via Carrier
                    }
                );
            } else {
                RuntimeData.getInstance().addCacheMessage(new UserMessage(callerId, object.toString()));
            }
            
            Log.d(TAG, "\u2705 Carrier answer successful");
            XToastUtils.success("Call answered");
            setCallStatus(CallStatus.active);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c Carrier answer failed: " + e.getMessage(), e);
            XToastUtils.error("Failed to answer call: " + e.getMessage());
        }
    }
    
    /**
     * Perform Socket.IO answer (same as the answer button)
     */
    private void performSocketIOAnswer() {
        Log.d(TAG, "\ud83d\udd27 Performing Socket.IO answer (like button press)");
        
        try {
        // The ids are read from RuntimeData at call time, so the answer targets whatever call is
        // cached now.
        String callId = RuntimeData.getInstance().getCurrentCallId();
        String callerId = RuntimeData.getInstance().getCacheIncomingCall();
        SocketCallManager.getInstance(getContext()).answerSocketCall(callId, callerId);
            
            Log.d(TAG, "\u2705 Socket.IO answer successful");
            XToastUtils.success("Call answered");
            setCallStatus(CallStatus.active);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c Socket.IO answer failed: " + e.getMessage(), e);
            XToastUtils.error("Failed to answer call: " + e.getMessage());
        }
    }
    
    /**
     * Perform WebRTC answer with retry logic (quick retries)
     * Up to 21 attempts with 500ms delay between them
     */
    private void performWebRTCAnswerWithRetry() {
        // Attempt 0 plus up to 20 retries gives 21 tries, 500 ms apart. That is at most about 10 s
        // of waiting before falling back to a manual answer.
        performWebRTCAnswerWithRetry(0, 20, 500);
    }
    
    /**
     * Perform WebRTC answer with retry attempts
     * @param attempt Current attempt number (0-based)
     * @param maxAttempts Maximum number of retries
     * @param delayMillis Delay between attempts in milliseconds
     */
    private void performWebRTCAnswerWithRetry(int attempt, int maxAttempts, int delayMillis) {
        // Each attempt runs on the main thread. Success sets active, a failure schedules the next
        // attempt, and the last failure ends the loop.
        MainActivity.runOnMainThread(() -> {
            try {
                Log.d(TAG, "\ud83d\udcf1 Attempting WebRTC auto-answer (attempt " + (attempt + 1) + "/" + (maxAttempts + 1) + ")");
                
                // Attempt to answer the call
                WebrtcClient.getInstance().answerCall();
                setCallStatus(CallStatus.active);
                Log.d(TAG, "\u2705 WebRTC call answered automatically from notification (attempt " + (attempt + 1) + ")");
                
            } catch (Exception e) {
                Log.w(TAG, "\u26a0\ufe0f WebRTC answer attempt " + (attempt + 1) + " failed: " + e.getMessage());
                
                if (attempt < maxAttempts) {
                    // Retry after delay
                    Log.d(TAG, "\u23f3 Retrying WebRTC answer - attempt " + (attempt + 2) + "/" + (maxAttempts + 1) + " in " + delayMillis + "ms");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        performWebRTCAnswerWithRetry(attempt + 1, maxAttempts, delayMillis);
                    }, delayMillis);
                } else {
                    // All retries failed - fall back to manual answer mode
                    Log.w(TAG, "\u26a0\ufe0f WebRTC auto-answer failed after " + (maxAttempts + 1) + " attempts - falling back to manual answer mode");
                    
                    // Reset UI to show answer/reject buttons so user can manually answer
                    callStatus = CallStatus.invite;
                    answered = false;
                    if (callInviteLayout != null) {
                        callInviteLayout.setVisibility(View.VISIBLE);
                    }
                    renderView();
                    
                    XToastUtils.info("Auto-answer failed - please tap Answer button");
                }
            }
        });
    }
    
    /**
     * Perform decline action from notification
     */
    private void performDeclineAction() {
        // The notification version of the reject button. The status is set to reject directly, and
        // onRejectCall both signals the peer and runs disconnect(), which navigates away.
        Log.d(TAG, "\ud83c\udfaf Performing auto-decline from notification");
        
        // Stop ringtone immediately
        stopRingtone();
        // Also stop any Carrier call ringtones
        MainActivity.stopCarrierCallRingtone();
        
        // Set status to reject immediately
        callStatus = CallStatus.reject;
        
        // Hide the answer/reject buttons by hiding the entire call_btn_layout_invite
        if (callInviteLayout != null) {
            callInviteLayout.setVisibility(View.GONE);
        }
        
        MainActivity.runOnMainThread(() -> {
            try {
                // Call our existing reject method (which has all the protocol logic)
                onRejectCall();
                Log.d(TAG, "\u2705 Call declined automatically from notification");
                
                // Navigate back after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // Try to navigate back
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    } catch (Exception navEx) {
                        Log.e(TAG, "Error navigating back after decline", navEx);
                    }
                }, 1000);
                
            } catch (Exception e) {
                Log.e(TAG, "\u274c Error auto-declining call", e);
                XToastUtils.error("Failed to decline call automatically");
            }
        });
    }
    
    /**
     * Handle notification actions
     */
    private void handleNotificationAction(String action) {
        // Runs from the delayed handler in onCreateView. The RuntimeData reads here only feed the
        // log, and their failure is ignored.
        Log.d(TAG, "\ud83c\udfaf handleNotificationAction called with: " + action);
        
        // Debug current state
        Log.d(TAG, "\ud83d\udd0d Current CallFragment state:");
        Log.d(TAG, "  - talkTo: " + talkTo);
        Log.d(TAG, "  - callStatus: " + callStatus);
        Log.d(TAG, "  - answered: " + answered);
        Log.d(TAG, "  - callOut: " + callOut);
        
        try {
            // Check RuntimeData state
            RuntimeData.CallType callType = RuntimeData.getInstance().getCurrentCallType();
            String callId = RuntimeData.getInstance().getCurrentCallId();
            String callerId = RuntimeData.getInstance().getCacheIncomingCall();
            
            Log.d(TAG, "\ud83d\udd0d RuntimeData state:");
            Log.d(TAG, "  - callType: " + callType);
            Log.d(TAG, "  - callId: " + callId);
            Log.d(TAG, "  - callerId: " + callerId);
        } catch (Exception e) {
            Log.w(TAG, "\u26a0\ufe0f Error reading RuntimeData: " + e.getMessage());
        }
        
        // Verify call info is available
        if (TextUtils.isEmpty(talkTo)) {
            Log.w(TAG, "\u26a0\ufe0f No caller ID (talkTo) found - ignoring notification action: " + action);
            return;
        }
        
        // Only execute auto-actions if the call hasn't been answered yet
        if (answered) {
            Log.w(TAG, "\u26a0\ufe0f Call already answered - ignoring notification action: " + action);
            return;
        }
        
        Log.d(TAG, "\u2705 Valid caller found: " + talkTo + " - proceeding with action: " + action);
        
        // Execute the requested action
        if ("answer".equals(action)) {
            Log.d(TAG, "\ud83d\udd14 Executing auto-answer from notification");
            performAnswerAction();
        } else if ("decline".equals(action)) {
            Log.d(TAG, "\ud83d\udd15 Executing auto-decline from notification");
            performDeclineAction();
        } else {
            Log.w(TAG, "\u26a0\ufe0f Unknown notification action: " + action);
        }
    }
    
    // ===========================================
    // CALL STATUS LOGGING METHODS
    // ===========================================
    
    public void appendCallLog(String message, int color) {
        // Safe to call from any thread, because the work is posted to the main looper. It is
        // dropped once the view or context is gone. Each call adds one TextView, so lines build up
        // until clearCallLog.
        logHandler.post(() -> {
            if (callLogContainer == null) return;
            if (getContext() == null || !isAdded()) return; // safety: not attached to a context
            TextView tv = new TextView(getContext());
            tv.setText(message);
            tv.setTextColor(color);
            tv.setTextSize(14);
            callLogContainer.addView(tv);
            // Scroll to bottom
            ScrollView sv = getView() != null ? getView().findViewById(R.id.call_log_scroll) : null;
            if (sv != null) {
                // The scroll is posted so that it runs after the new line has been laid out.
                // Otherwise the last line could stay below the fold.
                sv.post(() -> sv.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });
    }
    
    private void clearCallLog() {
        // Posted to the same handler as appendCallLog. Because that handler runs tasks in order,
        // onCallConnected's clear runs before its "Call connected" line is added.
        logHandler.post(() -> {
            if (callLogContainer != null) {
                callLogContainer.removeAllViews();
            }
        });
    }

    /* Convenience logging helpers */
    public void onSocketConnected() {
        // These helpers fix the wording and color of each line. Green marks progress and red marks
        // exceptions or a remote hangup.
        appendCallLog("Socket connected: joined room", Color.GREEN);
    }
    public void onPushNotificationSent() {
        appendCallLog("Push notification sent successfully", Color.GREEN);
    }
    public void onRemoteJoined() {
        appendCallLog("Remote peer joined the room", Color.GREEN);
    }
    public void onRemoteEvent(String event) {
        appendCallLog("Remote " + event, Color.GREEN);
    }
    public void onRemoteAccepted() {
        appendCallLog("Remote accepted the call", Color.GREEN);
    }
    public void onCallConnected() {
        clearCallLog();
        appendCallLog("Call connected", Color.GREEN);
    }
    public void onCallException(String e) {
        appendCallLog("Exception: " + e, Color.RED);
    }

    public void onRemoteHangup() {
        appendCallLog("Remote hung up", Color.RED);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and posts otherwise. The view and
     * attach state are checked again inside in case the fragment detached in the meantime.
     */
    public void showCallLogCentered(String message, int color) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        getActivity().runOnUiThread(() -> {
            if (centeredCallLogView == null) return;
            if (getContext() == null || !isAdded()) return;
            centeredCallLogView.setText(message);
            centeredCallLogView.setTextColor(color);
            centeredCallLogView.setVisibility(View.VISIBLE);
        });
    }
    public void hideCallLogCentered() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        getActivity().runOnUiThread(() -> {
            if (centeredCallLogView != null && isAdded()) {
                centeredCallLogView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Handle audio manager devices change
     */
    private void onAudioManagerDevicesChanged(
            final WebRTCAudioManager.AudioDevice device,
            final Set<WebRTCAudioManager.AudioDevice> availableDevices) {
        // Only logs the change. Device selection is made only by the speaker button.
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Detect if device is a tablet to handle audio management differently
     */
    private boolean isTabletDevice() {
        // Returns true if any test matches: a computed diagonal of at least 7, a model name
        // containing "tablet" or "pad" in any case, or one exact model name. Example: 1080x2400 px
        // at density 2.625 gives about 411x914 dp, or 2.57x5.71 at 160 per inch, a diagonal of
        // about 6.27, so the screen test is false.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            float widthDp = displayMetrics.widthPixels / density;
            float heightDp = displayMetrics.heightPixels / density;
            // The size comes from dp divided by DENSITY_DEFAULT (160), not from the physical xdpi
            // or ydpi. The result follows the system display density.
            float diagonalInches = (float) Math.sqrt(Math.pow(widthDp / DisplayMetrics.DENSITY_DEFAULT, 2) + Math.pow(heightDp / DisplayMetrics.DENSITY_DEFAULT, 2));
            
            // Tablets typically have screen size >= 7 inches
            // Also check device model names that contain "tablet" or "pad"
            boolean isTabletByScreen = diagonalInches >= 7.0F;
            boolean isTabletByModel = Build.MODEL != null && 
                (Build.MODEL.toLowerCase().contains("tablet") || 
                 Build.MODEL.toLowerCase().contains("pad"));
            
            // Specific check for Pixel Tablet
            boolean isPixelTablet = "Pixel Tablet".equals(Build.MODEL);
            
            boolean isTablet = isTabletByScreen || isTabletByModel || isPixelTablet;
            
            Log.d(TAG, "\ud83d\udd27 TABLET DETECTION: Screen size: " + diagonalInches + " inches, " +
                  "Model: " + Build.MODEL + ", IsTablet: " + isTablet);
            
            return isTablet;
        } catch (Exception e) {
            // Any failure while measuring counts as a phone, so the audio manager is still
            // attempted.
            Log.w(TAG, "Failed to detect tablet device, defaulting to false", e);
            return false;
        }
    }
}
