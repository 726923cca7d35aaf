/*
 * Stand-in for the WebRTC native media engine (org.webrtc, the camera capturer), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * There is no camera: it keeps the asked format and delivers no frames.
 */
package org.webrtc;

public class CameraVideoCapturer {
    /**
     * Receives each captured frame as NV21 bytes.
     */
    public interface FrameObserver {
        void onFrameCaptured(byte[] data, int width, int height, int rotation, long timestampNs);
    }

    int width;
    int height;

    public void setFrameObserver(FrameObserver frameObserver) {
    }

    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
    }

    public void stopCapture() {
    }

    public void switchCamera() {
    }

    public void dispose() {
    }
}
