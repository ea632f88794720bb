/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * that only lets the app's signalling code run: an audio track keeps its volume. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1;

    AudioTrack(String id) {
        super(id);
    }

    /**
     * Only stored here; WebRTC applies it to the track's source as a gain from 0 to 10.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
