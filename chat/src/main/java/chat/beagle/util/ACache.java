/*
 * Each ACache from get points at the same ACache subdirectory, so separate instances see the same
 * keys. The JSON put overloads store the value's text through the String put, and the JSON reads
 * parse whatever getAsString returns. An IOException in a put is logged, not thrown, so the caller
 * gets no sign that the write failed.
 */
package chat.beagle.util;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value cache kept as one file per key under the app's files dir, so it survives a restart.
 * Reads return null for a missing key, and the JSON reads also for text that doesn't parse.
 */
public class ACache {
    private static final String TAG = "ACache";

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // This runs on every construction; when the directory already exists, mkdirs just returns
        // false.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getFilesDir(), "ACache"));
    }

    public void put(String key, String value) {
        // The key is used as the file name, so it must be a valid file name. FileOutputStream
        // truncates the file, so a put replaces any earlier value for that key.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "put: " + key, e);
        }
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString());
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    public String getAsString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into one buffer sized by its length. If the file shrinks
            // meanwhile, readFully throws EOFException, which is caught as an IOException and
            // gives null.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getAsString: " + key, e);
            return null;
        }
    }

    public JSONObject getAsJSONObject(String key) {
        String text = getAsString(key);
        try {
            // A missing key gives null without parsing. Text that isn't a JSON object throws
            // JSONException, which is logged and turned into null.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "getAsJSONObject: " + key, e);
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getAsString(key);
        try {
            // The same rule applies here for arrays, so a stored JSON object fails to parse and
            // returns null.
            return text == null ? null : new JSONArray(text);
        } catch (JSONException e) {
            Log.e(TAG, "getAsJSONArray: " + key, e);
            return null;
        }
    }

    public boolean remove(String key) {
        // Returns false when the key has no file or the delete fails.
        return new File(dir, key).delete();
    }
}
