/*
 * Reads a JSON file from the app's assets into a JSONObject, logging and returning null on any
 * failure.
 */
package chat.beagle.util;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Utility class for JSON operations
 */

public class JsonUtils {
    private static final String TAG = "JsonUtils";
    
    /**
     * Load JSON from a file in assets
     */
    public static JSONObject loadJSONFromAsset(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (Exception e) {
            // Missing files, read errors and malformed JSON all end here, so callers must treat
            // null as not loaded.
            Log.e(TAG, "Error loading JSON from assets", e);
            return null;
        }
    }
}
