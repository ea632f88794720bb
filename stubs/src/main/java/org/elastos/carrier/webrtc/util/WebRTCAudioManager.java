/* Stand-in for the Carrier WebRTC SDK's audio routing (org.elastos.carrier.webrtc.util), which
 * can't run here: keeps the selected device and reports it to the listener; routes nothing. */
package org.elastos.carrier.webrtc.util;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public class WebRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
    private AudioDevice selected = AudioDevice.NONE;
    private AudioManagerEvents events;

    private WebRTCAudioManager() {
    }

    public static WebRTCAudioManager create(Context context) {
        return new WebRTCAudioManager();
    }

    public void start(AudioManagerEvents events) {
        this.events = events;
        selectAudioDevice(AudioDevice.EARPIECE);
    }

    public void stop() {
        events = null;
        selected = AudioDevice.NONE;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selected;
    }

    public void selectAudioDevice(AudioDevice device) {
        selected = device;
        if (events != null) events.onAudioDeviceChanged(selected, available);
    }
}
