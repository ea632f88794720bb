/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * that only lets the app's signalling code run: a track keeps its id and enabled flag. */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always true here; WebRTC returns the native track's result and throws once the track is
     * disposed.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
