/*
 * Stand-in for the WebRTC native media engine (org.webrtc, RTCStatsReport), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    public RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
