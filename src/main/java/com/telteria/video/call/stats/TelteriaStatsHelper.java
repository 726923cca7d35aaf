/*
 * Turns one WebRTC stats report into values on the local and remote report builders and into a
 * QualityProtocolData record that is handed to ReportDataManager. Rates are computed as
 * differences from counters that the previous call left in static fields, so successive calls
 * share them and reset clears them to start a new series. Within one call, the loop must first
 * meet a succeeded, writable candidate pair: it sets connectionSucceeded and the candidate ids
 * that later local-candidate and remote-candidate entries are matched against. After the loop, the
 * connection type is decided once and the aggregated quality data is passed on.
 */
package com.telteria.video.call.stats;

import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * 质量数据汇总类
 */
public class TelteriaStatsHelper {

    private static LogWrapper logger = LogUtil.getLogWrapper(TelteriaStatsHelper.class.getSimpleName());

    private static long lastTimeA = 0;
    private static long lastTimeB = 0;

    /**
     * Cumulative byte counts from the previous active candidate pair; the next call subtracts them
     * to get the bytes moved since then.
     */
    private static BigInteger prevBytesSent = new BigInteger("0");
    private static BigInteger prevBytesReceived = new BigInteger("0");

    private static String pairLocalId = "";
    private static String pairRemoteId = "";

    /**
     * Frame counters from the previous video track entries, used the same way to get frame rates.
     */
    private static long prevFramesSent = 0;
    private static long prevFramesReceived = 0;
    /**
     * Once a succeeded, writable pair sets this, it stays true until reset, so later calls handle
     * candidate, track and inbound-rtp entries even if the loop meets them before the pair.
     */
    private static boolean connectionSucceeded = false;

    // 质量相关的数据，聚合处理之后交给 ReportDataManager
    private static QualityProtocolData qualityData = new QualityProtocolData();

    /**
     * Clears the counters and candidate ids and replaces qualityData; without it, the first rates
     * of a new series are computed against the old series' counters, and quality fields left unset
     * keep old values.
     */
    public static void reset() {
        lastTimeA = 0;
        lastTimeB = 0;
        pairLocalId = "";
        pairRemoteId = "";
        prevFramesSent = 0;
        prevFramesReceived = 0;
        prevBytesReceived = new BigInteger("0");
        prevBytesSent = new BigInteger("0");

        connectionSucceeded = false;

        qualityData = new QualityProtocolData();
    }

    /**
     * Each stats entry is visited once, in map order. Before connectionSucceeded is set, a
     * candidate, track or inbound-rtp entry makes the method return at once, and then nothing is
     * sent to ReportDataManager for this call.
     */
    public static void convertToStatsReport(RTCStatsReport report, String peerUid, LocalStreamStatsReport.Builder localBuilder, RemoteStreamStatsReport.Builder remoteBuilder) {
        remoteBuilder.setUserId(peerUid);

        Map<String, RTCStats> statsMap = report.getStatsMap();
        String localCandidateId = "";
        String remoteCandidateId = "";

        String localNetworkType = "";
        String remoteNetworkType = "";

        for (RTCStats stats : statsMap.values()) {
            switch (stats.getType()) {
                case "ssrc":
                    break;
                case "candidate-pair":
                    // Determine if this is currently active candidate pair.
                    Map<String, Object> members = stats.getMembers();
                    if (members.get("state") == null || !"succeeded".equals(members.get("state")) || members.get("writable") == null || true != (Boolean) members.get("writable")) {
                        break;
                    }

                    if (!connectionSucceeded) connectionSucceeded = true;

                    // These ids are what the local-candidate and remote-candidate cases compare
                    // entry ids with.
                    localCandidateId = members.get("localCandidateId").toString();
                    remoteCandidateId = members.get("remoteCandidateId").toString();

                    // compute bit rate
                    BigInteger bytesSent = (BigInteger) members.get("bytesSent");
                    bytesSent = bytesSent == null ? new BigInteger("0") : bytesSent;
                    localBuilder.setBytesSent(bytesSent);

                    BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                    bytesReceived = bytesReceived == null ? new BigInteger("0") : bytesReceived;
                    remoteBuilder.setBytesReceived(bytesReceived);
                    remoteBuilder.setDelay(Double.valueOf((Double) members.get("currentRoundTripTime") * 1000).intValue());
                    // Bytes since the previous call times 8, over 2048: 512000 new bytes give
                    // 4096000 / 2048 = 2000, which is kilobits (of 1024 bits) per second only when
                    // calls are two seconds apart. After reset the previous total is 0, so the
                    // first rate uses the whole running total.
                    int bitsSentRate = ((bytesSent.subtract(prevBytesSent)).multiply(new BigInteger("8")).divide(new BigInteger("2048"))).intValue();
                    int bitsReceivedRate = ((bytesReceived.subtract(prevBytesReceived)).multiply(new BigInteger("8")).divide(new BigInteger("2048"))).intValue();
                    localBuilder.setBitsSentRate(bitsSentRate);
                    remoteBuilder.setBitsReceivedRate(bitsReceivedRate);
                    // Saved only after both rates are computed, because each rate needs the
                    // previous total.
                    prevBytesSent = bytesSent;
                    prevBytesReceived = bytesReceived;

                    qualityData.rtt = Double.valueOf((Double) members.get("currentRoundTripTime") * 1000).intValue();
                    qualityData.transferOut = bytesSent;
                    qualityData.transferIn = bytesReceived;
                    qualityData.bitRateRecv = bitsReceivedRate;
                    qualityData.bitRateSent = bitsSentRate;

                    break;
                case "local-candidate":
                    if (!connectionSucceeded) {
                        return;
                    }
                    Map<String, Object> localMembers = stats.getMembers();
                    // localCandidateId is set only by a candidate-pair entry visited earlier in this same
                    // loop. If this entry comes first, nothing matches.
                    if (localCandidateId.equals(stats.getId())) {
                        if (localMembers.get("candidateType") != null) {
                            localNetworkType = localMembers.get("candidateType").toString();
                            localBuilder.setLocalCandidateType(localMembers.get("candidateType").toString());
                        }
                    }
                    break;
                case "remote-candidate":
                    if (!connectionSucceeded) {
                        return;
                    }
                    Map<String, Object> remoteMembers = stats.getMembers();
                    if (remoteCandidateId.equals(stats.getId())) {
                        if (remoteMembers.get("candidateType") != null) {
                            remoteNetworkType = remoteMembers.get("candidateType").toString();
                            remoteBuilder.setRemoteCandidateType(remoteMembers.get("candidateType").toString());
                        }
                    }
                    break;
                case "codec":
                    break;
                case "track":
                    // track stats: resolution and frame rate
                    if (!connectionSucceeded) {
                        return;
                    }
                    Map<String, Object> trackMembers = stats.getMembers();
                    // Entries with remoteSource true describe what arrives from the peer, and all
                    // others are taken as local tracks; only video kinds are used in either
                    // branch.
                    if (true == (Boolean) trackMembers.get("remoteSource")) {// remote tracks
                        if ("video".equals(trackMembers.get("kind"))) {
                            if (trackMembers.get("frameHeight") != null && trackMembers.get("frameWidth") != null) {
                                remoteBuilder.setHeight((Long) trackMembers.get("frameHeight"));
                                remoteBuilder.setWidth((Long) trackMembers.get("frameWidth"));

                                // Resolution is recorded as width*height text, e.g. "1280*720";
                                // missing dimensions give "0*0".
                                qualityData.resolutionRecv = trackMembers.get("frameWidth") + "*" + trackMembers.get("frameHeight");
                            } else {
                                remoteBuilder.setHeight(0);
                                remoteBuilder.setWidth(0);

                                qualityData.resolutionRecv = "0*0";
                            }

                            long framesReceived = (Long) trackMembers.get("framesReceived");
                            // Frames since the previous call over 2, truncated: 61 new frames give
                            // 30.
                            int fps = (int) ((framesReceived - prevFramesReceived) / 2);
                            remoteBuilder.setFps(fps);

                            qualityData.frameRateRecv = fps;

                            prevFramesReceived = framesReceived;
                        }
                    } else {// local tracks
                        if ("video".equals(trackMembers.get("kind"))) {
                            localBuilder.setHeight((Long) trackMembers.get("frameHeight"));
                            localBuilder.setWidth((Long) trackMembers.get("frameWidth"));

                            qualityData.resolutionSent = trackMembers.get("frameWidth") + "*" + trackMembers.get("frameHeight");

                            long framesSent = (Long) trackMembers.get("framesSent");
                            int fps = (int) ((framesSent - prevFramesSent) / 2);
                            localBuilder.setFps(fps);

                            qualityData.frameRateSent = fps;

                            prevFramesSent = framesSent;
                        }
                    }
                    break;
                case "inbound-rtp":
                    if (!connectionSucceeded) {
                        return;
                    }
                    Map<String, Object> inrtp = stats.getMembers();
                    if ("audio".equals(inrtp.get("mediaType"))) {
                        double orgJitter = (Double) inrtp.get("jitter");
                        // Jitter is in seconds per the WebRTC stats standard; times 1000 and
                        // truncated, 0.0304 gives 30 ms.
                        qualityData.jitterAudio = (int) (orgJitter * 1000);
                        Long packetsReceived = (Long) inrtp.get("packetsReceived");
                        Long packetsLost = (Long) inrtp.get("packetsLost");
                        // With no packets received the loss is not computed, and the value from an
                        // earlier call stays in qualityData.
                        if (packetsReceived != 0) {
                            // Lost over received, rounded half-up to 4 decimals: 7 lost and 900
                            // received give "0.0078".
                            qualityData.packetLossAudio = (new BigDecimal(packetsLost)).divide(new BigDecimal(packetsReceived), 4, RoundingMode.HALF_UP).toString();
                        }
                    } else {
                        Long packetsReceived = (Long) inrtp.get("packetsReceived");
                        Long packetsLost = (Long) inrtp.get("packetsLost");
                        if (packetsReceived != 0) {
                            qualityData.packetLossVideo = (new BigDecimal(packetsLost)).divide(new BigDecimal(packetsReceived), 4, RoundingMode.HALF_UP).toString();
                        }
                    }
                    break;
                case "outbound-rtp":
                    break;
                case "certificate":
                    break;
                default:
            }
        }

        // The first call that gets here decides the connection type: it is set to 1 when either
        // chosen candidate is a relay, and otherwise setConnType is not called. The flag then
        // keeps later calls from changing it.
        if (!ReportDataManager.connTypeSetted) {
            if ("relay".equals(localNetworkType) || "relay".equals(remoteNetworkType)) {
                ReportDataManager.setConnType(1);
            }
            ReportDataManager.connTypeSetted = true;
        }
        // The same qualityData object is passed on every call, carrying forward any field this
        // call did not overwrite.
        ReportDataManager.setSecondData(qualityData);

    }

}
