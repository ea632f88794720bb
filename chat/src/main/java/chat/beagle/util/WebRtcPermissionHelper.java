/*
 * Answers WebView permission requests for WebRTC media. The two-argument handler grants exactly
 * the resources the page asked for, but only when the app already holds both microphone and camera
 * permissions, and denies the whole request otherwise. The one-argument handler grants audio,
 * video and protected media capture without any check.
 */
package chat.beagle.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

public class WebRtcPermissionHelper {
    private static final String TAG = "WebRtcPermissionHelper";
    public static final int PERMISSION_REQUEST_CODE = 123;
    
    public static void handlePermissionRequest(Activity activity, PermissionRequest request) {
        String[] resources = request.getResources();
        Log.d(TAG, "WebRTC requested resources: " + String.join(", ", resources));
        
        // The decision runs on the UI thread, while resources was read beforehand, so a grant
        // echoes the page's own list.
        activity.runOnUiThread(() -> {
            // Check if we have the required Android permissions
            if (hasRequiredPermissions(activity)) {
                Log.d(TAG, "Granting WebRTC permissions");
                request.grant(resources);
            } else {
                Log.d(TAG, "Denying WebRTC permissions - app lacks Android permissions");
                request.deny();
            }
        });
    }
    
    public static boolean hasRequiredPermissions(Activity activity) {
        // Both permissions must be granted, so an audio-only request is still denied when only the
        // camera permission is missing.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static void handlePermissionRequest(PermissionRequest request) {
        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, 
                                  PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                                  PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
    }
}
