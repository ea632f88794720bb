/*
 * Builds small JSON bodies from alternating key/value arguments and POSTs them to paths on the
 * push server named in the app config. All requests run in submission order on one daemon worker
 * thread. push waits for its result, while the notification, token and logging calls only queue
 * the post and return at once. When there is no config or no server address, the request is
 * dropped with a warning.
 */
package chat.beagle.util;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import chat.beagle.WebRTCApplication;

/**
 * Client of the app's push server, whose address is "pushServer" in bgservers.json. Every
 * request is a POST of a JSON object; failures are logged and never thrown.
 */
public class PushUtil {
    private static final String TAG = "PushUtil";
    private static final String PUSH_SERVER_KEY = "pushServer";
    private static final int TIMEOUT_MS = 5000;

    // Network work runs here, in order, never on the caller's (possibly main) thread; a daemon
    // thread does not keep the process alive.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /** Keys of the call-control JSON sent over Carrier. */
    public enum PayloadKey { callId, action }

    /** The push data of a call invite, with the keys MyFCMService reads. */
    public static String buildPayload(String userId, String userName, String callId, boolean hasVideo) {
        // hasVideo goes out as the string "true" or "false", and callId is sent twice, as callId
        // and as channel.
        return json(PayloadKey.action.name(), "call", "userId", userId, PayloadKey.callId.name(), callId,
                "channel", callId, "hasVideo", String.valueOf(hasVideo), "callName", userName);
    }

    /** Sends the payload to the user; true when the server accepted it. Waits briefly. */
    public static boolean push(String to, String payload) {
        try {
            // The post waits behind any postLater work already queued on the shared worker. If
            // that work plus this request takes more than TIMEOUT_MS, get throws TimeoutException
            // and push returns false, yet the post may still run later.
            return EXECUTOR.submit(() -> post("/push", json("to", to, "payload", payload)))
                    .get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "push failed", e);
            return false;
        }
    }

    public static void notification(String to, String title, String body, String data) {
        postLater("/notification", json("to", to, "title", title, "body", body, "data", data));
    }

    public static void notificationFCM(String to, String title, String body, String data) {
        postLater("/notificationFCM", json("to", to, "title", title, "body", body, "data", data));
    }

    public static void registerToken(String userId, String token, String extra) {
        postLater("/token", json("userId", userId, "token", token, "extra", extra));
    }

    public static void logCall(Context context, String fromId, String toId, boolean isVideo, long durationMillis) {
        // video and durationMillis go out as a JSON boolean and a JSON number, not as strings.
        postLater("/call", json("from", fromId, "to", toId, "video", isVideo, "durationMillis", durationMillis));
    }

    public static void logAppSession(Context context, long durationMs, String sessionId) {
        postLater("/session", json("sessionId", sessionId, "durationMs", durationMs));
    }

    private static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Even indexes are keys and odd indexes are their values, so the argument count must be
        // even; an odd count throws ArrayIndexOutOfBoundsException. LinkedHashMap keeps argument
        // order, so json("to", "u1", "payload", "p") gives {"to":"u1","payload":"p"}, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map).toString();
    }

    private static void postLater(String path, String body) {
        // The boolean that post returns is dropped here, so a failure shows up only in the log.
        EXECUTOR.execute(() -> post(path, body));
    }

    private static boolean post(String path, String body) {
        JSONObject config = WebRTCApplication.getConfig();
        // The config is read on every request, so a pushServer value put into it after start-up is
        // used by the next post.
        String server = config != null ? config.optString(PUSH_SERVER_KEY) : "";
        if (server.isEmpty()) {
            Log.w(TAG, "No push server in the settings, dropped " + path);
            return false;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Push server " + path + " response: " + responseCode);
            // Only 200 counts as success; any other code, for example 201 or 204, returns false.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(TAG, "Error posting " + path + " to push server", e);
            return false;
        }
    }
}
