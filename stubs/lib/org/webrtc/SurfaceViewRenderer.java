/*
 * Stand-in for the WebRTC native media engine (org.webrtc, SurfaceViewRenderer), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * A view that draws nothing: no frame reaches it, so it never calls its renderer events
 * or frame listeners.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    /**
     * Receives each rendered frame, scaled as asked when it was added.
     */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void addFrameListener(FrameListener listener, float scale) {
    }

    public void removeFrameListener(FrameListener listener) {
    }

    public void release() {
    }
}
