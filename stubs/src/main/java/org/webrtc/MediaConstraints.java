/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * that only lets the app's signalling code run. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair p : mandatory) {
            if (p.key.equals(key)) return "true".equals(p.value);
        }
        return false;
    }
}
