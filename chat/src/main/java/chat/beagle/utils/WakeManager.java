package chat.beagle.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

/**
 * Manages screen wake locks and related operations for call handling
 */
public class WakeManager {
    private static final String TAG = "WakeManager";
    /**
     * Shared by acquireCallWakeLock and releaseCallWakeLock. Only one call lock is tracked at a
     * time.
     */
    private static PowerManager.WakeLock callWakeLock;
    
    /**
     * Setup activity to handle incoming call for screen wake
     */
    public static void handleActivityScreenWake(Activity activity) {
        // Add necessary flags
        activity.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        
        // For Android 8.1+, use newer APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // The window flags added above stay set as well, so both mechanisms apply on these
            // versions.
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
            
            // Get keyguard manager and request dismissal
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // With no callback, whether the keyguard was actually dismissed is not reported.
                keyguardManager.requestDismissKeyguard(activity, null);
            }
        }
    }
    
    /**
     * Acquire a temporary wake lock to wake the screen
     */
    public static void acquireTemporaryWakeLock(Context context, long timeoutMs) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A new lock is made per call and not kept, so it cannot be released early. It ends
            // only when timeoutMs passes.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "apprtc:TempWakeLock");
            
            // Use acquire with timeout to prevent lock leaks
            try {
                wakeLock.acquire(timeoutMs);
            } catch (Exception e) {
                Log.e(TAG, "Error acquiring temporary wake lock", e);
            }
        }
    }
    
    /**
     * Acquire a wake lock for during call duration
     */
    public static void acquireCallWakeLock(Context context) {
        releaseCallWakeLock(); // Release any existing lock first
        
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ON_AFTER_RELEASE keeps the screen on for a short while after the lock is released.
            callWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.FULL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, 
                "apprtc:CallWakeLock");
            
            try {
                // Use a 10-minute timeout as safety
                callWakeLock.acquire(10*60*1000L);
            } catch (Exception e) {
                Log.e(TAG, "Error acquiring call wake lock", e);
            }
        }
    }
    
    /**
     * Release call wake lock
     */
    public static void releaseCallWakeLock() {
        // After the 10-minute timeout the lock is no longer held, so the field keeps the lapsed
        // lock until the next acquire replaces it.
        if (callWakeLock != null && callWakeLock.isHeld()) {
            try {
                callWakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing wake lock", e);
            }
            // Cleared even when release threw.
            callWakeLock = null;
        }
    }
}
