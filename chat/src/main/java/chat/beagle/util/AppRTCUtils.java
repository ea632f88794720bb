package chat.beagle.util;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;

/**
 * Static helpers only. Nothing here holds state.
 */
public class AppRTCUtils {

    /** Logs the device's maker, model, Android version and ABIs under the given tag. */
    public static void logDeviceInfo(String tag) {
        // Logged at debug level only. Nothing is returned or stored.
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID
                + ", Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT
                + ", ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));
    }
}
