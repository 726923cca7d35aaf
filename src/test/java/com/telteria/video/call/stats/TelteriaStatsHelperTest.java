/*
 * Checks TelteriaStatsHelper.convertToStatsReport(), which turns a WebRTC stats report into the
 * local and remote stream builders and the per-second quality sample held by ReportDataManager.
 * The helper keeps the previous sample between calls, so rates need two conversions and both
 * static states are reset before each test.
 */
package com.telteria.video.call.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class TelteriaStatsHelperTest {
    /**
     * A LinkedHashMap keeps insertion order, which the second test relies on to put a candidate
     * before the pair; a later put() with the same id keeps its first position.
     */
    private final Map<String, RTCStats> stats = new LinkedHashMap<>();
    private final LocalStreamStatsReport.Builder local = new LocalStreamStatsReport.Builder();
    private final RemoteStreamStatsReport.Builder remote = new RemoteStreamStatsReport.Builder();

    @Before
    public void reset() {
        TelteriaStatsHelper.reset();
        ReportDataManager.resetData();
    }

    /**
     * Rates are deltas against the previous sample, times 8 over 2048; frame rates are halved
     * deltas; round trip and jitter in milliseconds; loss rounded to four places; a relayed side
     * makes the connection type 1.
     */
    @Test
    public void convertsSucceededPairTracksAndInboundAudio() {
        sample(512000, 1024000, 30, 60);
        TelteriaStatsHelper.convertToStatsReport(new RTCStatsReport(stats), "peer", local, remote);
        sample(1024000, 1536000, 60, 100);
        TelteriaStatsHelper.convertToStatsReport(new RTCStatsReport(stats), "peer", local, remote);

        LocalStreamStatsReport l = local.build();
        RemoteStreamStatsReport r = remote.build();
        // Bytes sent rise by 1024000 - 512000 = 512000, and 512000 * 8 / 2048 = 2000; bytes
        // received rise by the same amount.
        assertEquals(2000, l.getBitsSentRate());
        assertEquals(2000, r.getBitsReceivedRate());
        // Frames sent rise by 30 and frames received by 40, halved to 15 and 20.
        assertEquals(15, l.getFps());
        assertEquals(20, r.getFps());
        // A 0.0456 s round trip is 45.6 ms, kept as 45.
        assertEquals(45, r.getDelay());
        assertEquals("relay", l.getLocalCandidateType());
        assertEquals("host", r.getRemoteCandidateType());
        assertEquals("peer", r.getUserId());
        QualityProtocolData quality = ReportDataManager.getSecondData();
        // Audio loss is 3 / (997 + 3) = 0.003, written to four places; jitter of 0.012 s is 12 ms.
        assertEquals("0.0030", quality.packetLossAudio);
        assertEquals(12, quality.jitterAudio);
        // The resolution comes from the local track, the one whose remoteSource is false.
        assertEquals("640*480", quality.resolutionSent);
        // transferOut is the cumulative bytesSent of the latest sample, not the delta.
        assertEquals(new BigInteger("1024000"), quality.transferOut);
        // The local candidate is relay, so connType is 1.
        assertEquals(1, ReportDataManager.getStartProtocolData().connType);
    }

    /**
     * A candidate met before any succeeded pair ends the conversion without a sample.
     */
    @Test
    public void candidateBeforeSucceededPairKeepsNoSample() {
        // L is put before P here, so the helper meets a candidate before any succeeded pair.
        put("L", "local-candidate", "candidateType", "host");
        put("P", "candidate-pair", "state", "succeeded", "writable", true, "localCandidateId", "L",
                "remoteCandidateId", "R", "currentRoundTripTime", 0.01);
        TelteriaStatsHelper.convertToStatsReport(new RTCStatsReport(stats), "peer", local, remote);
        assertNull(ReportDataManager.getSecondData());
    }

    private void sample(long sent, long received, long framesSent, long framesReceived) {
        put("P", "candidate-pair", "state", "succeeded", "writable", true, "localCandidateId", "L",
                "remoteCandidateId", "R", "bytesSent", BigInteger.valueOf(sent),
                "bytesReceived", BigInteger.valueOf(received), "currentRoundTripTime", 0.0456);
        put("L", "local-candidate", "candidateType", "relay");
        put("R", "remote-candidate", "candidateType", "host");
        put("T1", "track", "remoteSource", false, "kind", "video", "frameWidth", 640L, "frameHeight", 480L,
                "framesSent", framesSent);
        put("T2", "track", "remoteSource", true, "kind", "video", "framesReceived", framesReceived);
        put("I", "inbound-rtp", "mediaType", "audio", "jitter", 0.012, "packetsReceived", 997L, "packetsLost", 3L);
    }

    /**
     * Takes members as alternating key and value; an odd count fails on members[i + 1].
     */
    private void put(String id, String type, Object... members) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(id, type, map));
    }
}
