package com.telteria.video.call.peerconnection;

import com.telteria.video.base.TelteriaVideoError;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * Peer connection events.
 */
public interface PeerConnectionEvents {
    /**
     * Callback fired once local SDP is created and set.
     */
    void onLocalDescription(final SessionDescription sdp);

    /**
     * Callback fired once local Ice candidate is generated.
     */
    void onIceCandidate(final IceCandidate candidate);

    /**
     * Callback fired once local ICE candidates are removed.
     */
    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    /**
     * Callback fired once connection is established (IceConnectionState is
     * CONNECTED).
     */
    void onIceConnected();

    /**
     * Callback fired once connection has failed (IceConnectionState is
     * FAILED).
     */
    void onIceDisconnected();

    /**
     * Callback fired once peerconnection statistics is ready.
     */
    void onPeerConnectionStatsReady(final RTCStatsReport report);

    /**
     * Callback fired once peerconnection is create failed.
     */
    void onPeerConnectionCreateFailed(final TelteriaVideoError error);

    /**
     * Callback fired once a remote stream is added.
     */
    void onAddStream(MediaStream mediaStream);

    /**
     * Fired right after onPeerConnectionCreateFailed whenever creating or setting an SDP fails, on
     * the client's executor thread. onIceConnected and onIceDisconnected are instead invoked
     * directly from the observer callback rather than posted to the executor.
     */
    void onError(TelteriaVideoError error);
}
