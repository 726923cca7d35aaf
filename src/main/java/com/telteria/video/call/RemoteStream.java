/*
 * Wraps a media stream received from the remote side as a Stream.
 */
package com.telteria.video.call;

import com.telteria.video.base.core.Stream;

import org.webrtc.MediaStream;

/**
 * 接收远端发过来的视频流。
 */

public class RemoteStream extends Stream {
    public RemoteStream(MediaStream mediaStream){
        super(mediaStream);
    }
}
