/*
 * Stand-in for the WebRTC native media engine (org.webrtc, PeerConnectionFactory), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 */
package org.webrtc;

public class PeerConnectionFactory {

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, CameraVideoCapturer capturer) {
        return new VideoTrack(id, capturer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
