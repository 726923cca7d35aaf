/*
 * Builds one local MediaStream from the shared PeerConnectionFactory, adding an audio track and a
 * camera-backed video track only as the options ask. It keeps the stream and capturer for later
 * camera switching, stopping and disposal. Each call to createLocalStream replaces the stored
 * stream and, when video is on, the capturer. dispose releases both, so it must follow
 * createLocalStream.
 */
package com.telteria.video.base.core.peerconnection;

import com.telteria.video.base.LocalStream;
import com.telteria.video.base.LocalStreamOptions;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

/**
 * Builds the local media stream with an audio track and a camera video track, each only when the
 * options ask for it, and owns the camera.
 */
public class LocalStreamProvider {
    private MediaStream mediaStream;
    private CameraVideoCapturer capturer;
    /**
     * Volatile, so a listener set on one thread is seen by the frame callback, which may run on
     * another.
     */
    private volatile LocalStream.CameraFrameListener cameraFrameListener;

    public MediaStream createLocalStream(LocalStreamOptions options) {
        PeerConnectionFactory factory = PeerConnectionFactoryHolder.getPeerConnectionFactory();
        mediaStream = factory.createLocalMediaStream("local-stream");
        if (options.captureAudio()) {
            mediaStream.addTrack(factory.createAudioTrack("local-audio"));
        }
        if (options.captureVideo()) {
            capturer = new CameraVideoCapturer();
            capturer.setFrameObserver(new CameraVideoCapturer.FrameObserver() {
                @Override
                public void onFrameCaptured(byte[] data, int width, int height, int rotation, long timestampNs) {
                    // Read once into a local, so a listener cleared between the check and the call
                    // cannot cause a null dereference.
                    LocalStream.CameraFrameListener listener = cameraFrameListener;
                    if (listener != null) {
                        listener.onByteFrame(data, width, height, rotation, timestampNs);
                    }
                }
            });
            // Capture starts at the options' width, height and maximum frame rate before the video
            // track wraps the capturer.
            capturer.startCapture(options.getDimension().getWidth(), options.getDimension().getHeight(),
                    options.getMaxFps());
            mediaStream.addTrack(factory.createVideoTrack("local-video", capturer));
        }
        return mediaStream;
    }

    public void setCameraFrameListener(LocalStream.CameraFrameListener listener) {
        this.cameraFrameListener = listener;
    }

    public void switchCamera() {
        if (capturer != null) {
            capturer.switchCamera();
        }
    }

    public void stopCapturer() {
        if (capturer != null) {
            capturer.stopCapture();
        }
    }

    public void dispose() {
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
        }
        mediaStream.dispose();
    }
}
