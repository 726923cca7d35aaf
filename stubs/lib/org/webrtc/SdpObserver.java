/*
 * Stand-in for the WebRTC native media engine (org.webrtc, SdpObserver), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
