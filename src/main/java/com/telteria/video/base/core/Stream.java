package com.telteria.video.base.core;

import com.telteria.video.base.TelteriaVideoView;

import org.webrtc.MediaStream;

/**
 * A media stream that can be shown on a TelteriaVideoView.
 */
public class Stream {
    protected long streamId;
    private MediaStream mediaStream;
    private TelteriaVideoView videoView;

    protected Stream() {
    }

    protected Stream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    protected void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    /**
     * Shows the stream's first video track on the view, in place of any view attached before.
     */
    public void attach(TelteriaVideoView view) {
        detach();
        if (mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
            mediaStream.videoTracks.get(0).addSink(view);
            videoView = view;
        }
    }

    public void detach() {
        if (videoView != null) {
            mediaStream.videoTracks.get(0).removeSink(videoView);
            videoView = null;
        }
    }

    public void close() {
        detach();
    }
}
