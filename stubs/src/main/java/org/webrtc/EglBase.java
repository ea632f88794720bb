/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * that only lets the app's signalling code run: no GL context is made. */
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
