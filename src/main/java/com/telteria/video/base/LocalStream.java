/*
 * Holds a single process-wide local media stream built from LocalStreamOptions. create() builds
 * the stream through a LocalStreamProvider, pushes frame rate, size and bitrate limits into
 * VideoContext and PeerConnectionBitrateConfig, and keeps the instance, options and provider in
 * static fields shared by every caller. getInstance() works only after create(). close() releases
 * the provider and clears all three statics, so a later create() builds everything afresh. Camera
 * actions reach the provider only while the stream is open.
 */
package com.telteria.video.base;

import android.support.annotation.Keep;

import com.telteria.video.base.core.Stream;
import com.telteria.video.base.core.VideoContext;
import com.telteria.video.base.core.peerconnection.LocalStreamProvider;
import com.telteria.video.base.core.peerconnection.PeerConnectionBitrateConfig;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;

import org.webrtc.MediaStream;

public class LocalStream extends Stream {
    private static final LogWrapper log = LogUtil.getLogWrapper(LocalStream.class.getSimpleName());

    private static LocalStream instance;
    /**
     * Set once by close() and never reset on this instance; volatile makes the write visible to
     * threads that check isOpen().
     */
    private volatile boolean closed = false;
    private static LocalStreamOptions options;
    private static LocalStreamProvider provider;

    private LocalStream() {
    }

    public static LocalStream getInstance() {
        // Throws rather than creating lazily because a stream needs options; the same exception
        // follows close(), which clears the static instance.
        if (instance == null) {
            throw new NullPointerException("Please call create() before you call getInstance()!");
        }
        return instance;
    }

    public static LocalStream create(LocalStreamOptions opt) {
        LocalStream ls;
        if (opt == null) {
            // A null argument means the builder defaults: audio and video on, 640x480 and 15 fps.
            opt = new LocalStreamOptions.Builder().build();
        }
        // When the new options equal the current ones, the existing stream is returned unchanged.
        // Otherwise the current stream is closed, releasing its camera, and a new provider and
        // stream are built.
        if (instance == null || options == null || !options.equals(opt)) {
            if (instance != null) {
                instance.close();
            }
            options = opt;
            provider = new LocalStreamProvider();
            MediaStream mediaStream = provider.createLocalStream(opt);
            VideoContext.getInstance().setFrameRate(options.getMaxFps());
            VideoContext.getInstance().setHeight(options.getDimension().getHeight());
            VideoContext.getInstance().setWidth(options.getDimension().getWidth());
            // Bitrate limits are derived from the chosen Dimension alone.
            PeerConnectionBitrateConfig.getInstance().setMaxAndMinBitrate(options.getDimension());
            instance = new LocalStream();
            instance.setMediaStream(mediaStream);
            ls = instance;
        } else {
            ls = instance;
        }
        return ls;
    }

    public boolean shouldCaptureAudio() {
        return options.captureAudio();
    }

    public boolean shouldCaptureVideo() {
        return options.captureVideo();
    }

    @Override
    public void close() {
        // The guard makes close() idempotent: a second call finds closed set and does nothing.
        if (isOpen()) {
            super.close();
            closed = true;
            // Capture stops before the provider is disposed, and the statics are cleared
            // afterwards so the next create() starts from nothing.
            provider.stopCapturer();
            provider.dispose();
            provider = null;
            instance = null;
            options = null;
        }

    }

    public LocalStreamOptions getLocalStreamOptions() {
        return options;
    }

    private boolean isOpen() {
        return !closed;
    }

    /**
     * 获取流提供者，流已关闭时返回 null
     */
    public LocalStreamProvider getLocalStreamProvider() {
        return !isOpen() ? null : provider;
    }

    public void setStreamId(long streamId) {
        this.streamId = streamId;
    }

    @Keep
    public interface CameraFrameListener {
        void onByteFrame(byte[] bytes, int width, int height, int rotation, long timestamp);
    }

    public void setOnFrameListener(CameraFrameListener listener) {
        // Calls made after close() are ignored without error, as in switchCamera().
        if (isOpen()) {
            provider.setCameraFrameListener(listener);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 切换相机
     */
    public void switchCamera() {
        if (isOpen()) {
            provider.switchCamera();
        }

    }

}
