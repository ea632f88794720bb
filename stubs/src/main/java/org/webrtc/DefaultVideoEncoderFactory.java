/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * that only lets the app's signalling code run: no codec is made. */
package org.webrtc;

public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
