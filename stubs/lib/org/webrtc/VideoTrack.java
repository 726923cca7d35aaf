/*
 * Stand-in for the WebRTC native media engine (org.webrtc, VideoTrack), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * A local track takes its size from its camera; no frames reach its sinks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    final CameraVideoCapturer capturer;
    private final List<SurfaceViewRenderer> sinks = new ArrayList<>();

    VideoTrack(String id, CameraVideoCapturer capturer) {
        this.id = id;
        this.capturer = capturer;
    }

    public String id() {
        return id;
    }

    public void addSink(SurfaceViewRenderer sink) {
        sinks.add(sink);
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }
}
