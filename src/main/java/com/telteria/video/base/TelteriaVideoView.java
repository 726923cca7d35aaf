/*
 * Video renderer view that prepares itself on construction with the shared EGL context from
 * EglBaseProvider, then applies its stored mirror, scaling and z-order settings. Its own
 * ScalingType enum maps onto the renderer's scaling modes. After the first rendered frame, each
 * change of frame resolution, and each mirror or scaling change it posts a layout request to the
 * main thread so the view is measured again.
 */
package com.telteria.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.telteria.video.base.core.EglBaseProvider;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class TelteriaVideoView extends SurfaceViewRenderer {
    public TelteriaVideoView(Context context) {
        this(context, null);
    }

    public TelteriaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    /**
     * Bound to the main looper, so runnables it posts run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs in the constructor after the field initializers, so the defaults below are what get
     * applied: no mirror, aspect fit and no media overlay.
     */
    private void initRenderer() {
        init(EglBaseProvider.provideEglBase().getEglBaseContext(), rendererEvents);
        setMirror(mirror);
        setScalingType(toRendererScalingType(scalingType));
        setZOrderMediaOverlay(zOrderOverlay);
    }

    /**
     * Callers may be on any thread; posting moves requestLayout() onto the UI thread.
     */
    private void postRequestLayout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    private final RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents() {
        @Override
        public void onFirstFrameRendered() {
            postRequestLayout();
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            postRequestLayout();
        }
    };

    private boolean mirror = false;
    private boolean zOrderOverlay = false;
    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;

    public void setFrameListener(FrameListener listener){
        // A scale of 1.0f asks for frames at full size.
        addFrameListener(listener,1.0f);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED,
    }


    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        super.setMirror(mirror);
        postRequestLayout();
    }

    public void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
        // Calls the inherited overload that takes RendererCommon.ScalingType, not this method, so
        // there is no recursion.
        setScalingType(toRendererScalingType(scalingType));
        postRequestLayout();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Maps the view's enum one-to-one onto the renderer's; the initial value is only a fallback
     * that no current constant reaches, and a null argument throws NullPointerException at the
     * switch.
     */
    private RendererCommon.ScalingType toRendererScalingType(ScalingType scalingType) {
        RendererCommon.ScalingType rendererType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                rendererType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                break;
            case SCALE_ASPECT_FILL:
                rendererType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                break;
            case SCALE_ASPECT_BALANCED:
                rendererType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
                break;
        }
        return rendererType;
    }
}
