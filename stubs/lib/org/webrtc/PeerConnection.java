/*
 * Stand-in for the WebRTC native media engine (org.webrtc, PeerConnection), which can't run here: a
 * plain stand-in with only the members the SDK calls. No media, ICE or network: it writes its
 * session descriptions from its streams and the constraints, calls onSetSuccess after each set, and
 * once both descriptions are set reports CONNECTED and hands the remote side's stream (a track for
 * each kind the remote description sends) to onAddStream. getStats reports that state, with no
 * bytes or frames moved.
 */
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    public enum IceConnectionState {
        CONNECTED, DISCONNECTED, FAILED
    }

    public enum IceGatheringState {
        COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        public IceServer(String url) {
            this(url, "", "");
        }

        public IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String[] KINDS = {"audio", "video"};

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final long sessionId = System.nanoTime();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The bitrates are ignored and true is always returned, whereas the library hands them to the
     * native engine and returns whether it accepted them.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return true;
    }

    /**
     * onCreateSuccess runs at once on the caller's thread, while the library answers
     * asynchronously on its signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                writeDescription(null, constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    writeDescription(remoteDescription.description, constraints)));
        }
    }

    /**
     * Any description is taken as it is, with no check against the signaling state. The library
     * reports a description that does not fit the current state through onSetFailure.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        described(sdpObserver, sdp, SignalingState.HAVE_LOCAL_OFFER);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER && localDescription == null) {
            sdpObserver.onSetFailure("Answer set without a local offer.");
            return;
        }
        remoteDescription = sdp;
        described(sdpObserver, sdp, SignalingState.HAVE_REMOTE_OFFER);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate is dropped and true is always returned, while the library hands it to the ICE
     * agent and can return false.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> pair = new HashMap<>();
        pair.put("state", remoteStream != null ? "succeeded" : "in-progress");
        pair.put("writable", remoteStream != null);
        pair.put("localCandidateId", "local");
        pair.put("remoteCandidateId", "remote");
        pair.put("bytesSent", BigInteger.ZERO);
        pair.put("bytesReceived", BigInteger.ZERO);
        pair.put("currentRoundTripTime", 0.0);
        put(stats, "pair", "candidate-pair", pair);
        put(stats, "local", "local-candidate", members("candidateType", "host"));
        put(stats, "remote", "remote-candidate", members("candidateType", "host"));
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                Map<String, Object> members = members("remoteSource", false, "kind", "video", "framesSent", 0L);
                members.put("frameWidth", (long) track.capturer.width);
                members.put("frameHeight", (long) track.capturer.height);
                put(stats, track.id(), "track", members);
            }
        }
        if (remoteStream != null) {
            for (AudioTrack track : remoteStream.audioTracks) {
                putRemoteTrack(stats, track.id(), "audio");
            }
            for (VideoTrack track : remoteStream.videoTracks) {
                putRemoteTrack(stats, track.id(), "video");
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void dispose() {
        localStreams.clear();
        remoteStream = null;
    }

    private void described(SdpObserver sdpObserver, SessionDescription sdp, SignalingState offerState) {
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? offerState : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        if (remoteStream == null && localDescription != null && remoteDescription != null) {
            remoteStream = new MediaStream("remote-" + sessionId);
            for (String kind : KINDS) {
                if (sends(section(remoteDescription.description, kind))) {
                    if (kind.equals("audio")) {
                        remoteStream.addTrack(new AudioTrack("remote-audio"));
                    } else {
                        remoteStream.addTrack(new VideoTrack("remote-video", null));
                    }
                }
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onAddStream(remoteStream);
        }
    }

    /**
     * An offer has a media section for each kind this side sends or asks to receive; an answer one
     * for each kind of the offer, sending what both sides allow.
     */
    private String writeDescription(String offer, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : KINDS) {
            String trackId = localTrack(kind);
            String offered = offer == null ? null : section(offer, kind);
            boolean send = trackId != null && (offer == null || receives(offered));
            boolean receive = offer == null ? wants(constraints, kind) : sends(offered);
            if (offer == null ? (send || receive) : offered != null) {
                sdp.append(kind.equals("audio") ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
                        : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n");
                sdp.append("a=mid:").append(kind).append("\r\na=")
                        .append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"))
                        .append("\r\n");
                if (send) {
                    sdp.append("a=msid:").append(localStreams.get(0).label()).append(' ').append(trackId).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    private String localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") && !stream.audioTracks.isEmpty()) return stream.audioTracks.get(0).id();
            if (kind.equals("video") && !stream.videoTracks.isEmpty()) return stream.videoTracks.get(0).id();
        }
        return null;
    }

    private static boolean wants(MediaConstraints constraints, String kind) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equalsIgnoreCase("OfferToReceive" + kind) && pair.getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The media section of that kind, or null; without a direction attribute it sends and receives.
     */
    private static String section(String sdp, String kind) {
        int start = sdp.indexOf("m=" + kind);
        if (start < 0) {
            return null;
        }
        int end = sdp.indexOf("\nm=", start);
        return end < 0 ? sdp.substring(start) : sdp.substring(start, end);
    }

    private static boolean sends(String section) {
        return section != null && !section.contains("a=recvonly") && !section.contains("a=inactive");
    }

    private static boolean receives(String section) {
        return section != null && !section.contains("a=sendonly") && !section.contains("a=inactive");
    }

    private static Map<String, Object> members(Object... keysAndValues) {
        Map<String, Object> members = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            members.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return members;
    }

    private static void putRemoteTrack(Map<String, RTCStats> stats, String id, String kind) {
        put(stats, id, "track", members("remoteSource", true, "kind", kind, "framesReceived", 0L));
        put(stats, "in-" + id, "inbound-rtp", members("mediaType", kind, "jitter", 0.0,
                "packetsReceived", 0L, "packetsLost", 0L));
    }

    private static void put(Map<String, RTCStats> stats, String id, String type, Map<String, Object> members) {
        stats.put(id, new RTCStats(id, type, members));
    }
}
