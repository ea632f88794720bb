package chat.beagle.util;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.elastos.carrier.Carrier;
import org.json.JSONObject;

import chat.beagle.WebRTCApplication;

public class ExpressNodeClient {
    private static final String TAG = "ExpressNodeClient";
    
    // Express Node base URL
    private static final String EXPRESS_NODE_URL = "https://express-node.example:443";
    
    /**
     * Send a file to Express Node
     * 
     * @param carrier Carrier instance
     * @param receiverId Receiver's ID
     * @param messageId Message ID
     * @param filename Original filename
     * @param fileData File binary data
     * @return true if successful, false otherwise
     */
    public static boolean sendFileToExpressNode(Carrier carrier, String receiverId, String messageId, 
                                                 String filename, byte[] fileData) {
        try {
            // Create payload with filename and file data
            byte[] payload = CarrierFileHelper.packFilePayload(filename, fileData);
            
            // Construct URL: POST /{receiver_id}/{message_id}
            // The address in the settings file comes first; the constant is the fallback.
            JSONObject config = WebRTCApplication.getConfig();
            String baseUrl = config != null ? config.optString("expressNode", EXPRESS_NODE_URL) : EXPRESS_NODE_URL;
            String urlString = String.format("%s/%s/%s", baseUrl, receiverId, messageId);
            Log.d(TAG, "Posting to Express Node: " + urlString);
            
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            // Configure connection
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting is limited to 15 s and each read to 30 s. A timeout throws and results in
            // false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            
            // Set headers
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            
            // Send binary data - use try-with-resources to ensure stream closes
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
                os.flush();
            }
            
            // Read response - force connection completion
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Express Node response: " + responseCode + ", payload size: " + payload.length);
            
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                String errorBody = null;
                try {
                    InputStream errorStream = conn.getErrorStream();
                    if (errorStream != null) {
                        // The \A delimiter makes next() return the whole error body as one token.
                        Scanner s = new Scanner(errorStream).useDelimiter("\\A");
                        errorBody = s.hasNext() ? s.next() : null;
                    }
                } catch (Exception ignored) {}
                // An error body that cannot be read is logged as null. It never changes the
                // result.
                Log.e(TAG, "Express upload failed, code=" + responseCode + ", body=" + errorBody);
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Error sending file to Express Node", e);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Encrypt payload with AES, using a key derived from the Carrier user ID
     * and the receiver ID
     */
    private static byte[] encryptPayload(Carrier carrier, String receiverId, byte[] data) throws Exception {
        try {
            // Get Carrier's user ID as encryption key seed
            String userId = carrier.getUserId();
            // The key seed is the two ids concatenated with no separator. The first 16 bytes of
            // its SHA-256 digest form the AES-128 key.
            String keySeed = userId + receiverId;
            
            // Derive AES key from seed using SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(keySeed.getBytes("UTF-8"));
            
            // Use first 16 bytes for AES-128
            byte[] aesKey = new byte[16];
            System.arraycopy(keyBytes, 0, aesKey, 0, 16);
            
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed, sending unencrypted", e);
            return data; // Return unencrypted if encryption fails
        }
    }
}
