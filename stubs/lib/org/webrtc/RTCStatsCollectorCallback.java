/*
 * Stand-in for the WebRTC native media engine (org.webrtc, RTCStatsCollectorCallback), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
