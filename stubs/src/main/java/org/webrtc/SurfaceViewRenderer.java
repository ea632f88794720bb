/* Stand-in for the WebRTC media engine (org.webrtc), which can't run here: a plain stand-in
 * of its video view: a plain View that keeps its settings and shows a dark background. */
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View here, not a SurfaceView as in WebRTC.
 */
public class SurfaceViewRenderer extends View {
    private RendererCommon.ScalingType scalingType;
    private boolean mediaOverlay;
    private boolean mirror;
    private boolean hardwareScaler;

    public SurfaceViewRenderer(Context context) {
        this(context, null);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(Color.rgb(32, 32, 32));
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        mediaOverlay = isMediaOverlay;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void release() {
    }
}
