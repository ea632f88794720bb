package chat.beagle.utils;

import android.util.Log;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Utility class for WebRTC audio handling
 */
public class WebRTCAudioUtils {
    private static final String TAG = "WebRTCAudioUtils";
    
    /**
     * Configure an audio track for proper playback
     */
    public static void configureAudioTrack(AudioTrack track) {
        // A null track is logged and ignored. Nothing is thrown.
        if (track == null) {
            Log.e(TAG, "Cannot configure null audio track");
            return;
        }
        
        // Enable the track
        track.setEnabled(true);
        Log.d(TAG, "Audio track enabled: " + track.enabled());
        
        // Set volume to maximum
        track.setVolume(1.0);
        Log.d(TAG, "Audio track volume set to 1.0");
    }
    
    /**
     * Monitor audio levels for debugging
     */
    public static void monitorAudioLevels(PeerConnection peerConnection, AudioTrack localTrack) {
        if (localTrack == null || peerConnection == null) {
            Log.e(TAG, "Cannot monitor null track or connection");
            return;
        }
        
        // Only enabled flags are logged. No level values are read.
        Log.d(TAG, "Starting audio monitoring - Track enabled: " + localTrack.enabled());
        
        // Log remote audio receivers
        for (RtpReceiver receiver : peerConnection.getReceivers()) {
            MediaStreamTrack track = receiver.track();
            // Receivers with no track or with a video track fail the instanceof check and are
            // skipped.
            if (track instanceof AudioTrack) {
                Log.d(TAG, "Remote audio track enabled: " + track.enabled());
            }
        }
    }
}
