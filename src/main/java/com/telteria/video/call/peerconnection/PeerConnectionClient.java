/*
 * Wraps a single WebRTC `PeerConnection` shared process-wide and queues every call on it through
 * one single-thread executor. Operations therefore run in submission order, and the mutable fields
 * are touched from that thread. `createPeerConnection` must be queued before the other operations,
 * which skip their work while the connection is null. In the offer/answer flow, a created SDP is
 * set as the local description, and each successful set re-enters `onSetSuccess`. That method uses
 * `isInitiator` and the existing descriptions to decide whether to send the local SDP, create an
 * answer, or add the remote ICE candidates buffered so far. Reaching ICE CONNECTED starts a
 * 2-second stats timer that feeds `events`, and ICE FAILED or closing stops it.
 */
package com.telteria.video.call.peerconnection;

import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.base.core.peerconnection.PeerConnectionBitrateConfig;
import com.telteria.video.base.core.peerconnection.PeerConnectionFactoryHolder;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.stats.TelteriaStatsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Peerconnection 对象, 用于实现网络穿透。
 */
public class PeerConnectionClient {

    private static final LogWrapper LOG = LogUtil.getLogWrapper(PeerConnectionClient.class.getSimpleName());

    /**
     * Created eagerly, so there is one client and one connection slot per process; each
     * `createPeerConnection` call resets the same fields.
     */
    private static PeerConnectionClient INSTANCE = new PeerConnectionClient();

    // Single executor thread used for all peer connection API calls.
    private final ExecutorService executor;

    /**
     * Null until a `createPeerConnection` task has run and again after `closePeerConnection`. Each
     * queued task checks it, so operations issued outside that window do nothing.
     */
    private PeerConnection peerConnection;
    private final PeerConnectionObserverImpl peerConnectionObserver = new PeerConnectionObserverImpl();
    private final SdpObserverImpl sdpObserver = new SdpObserverImpl();
    private MediaConstraints pcConstraints;
    private MediaConstraints sdpConstraints;
    private PeerConnectionEvents events;
    /**
     * Set true by `createOffer` and false by `createAnswer` or `createPeerConnection`;
     * `onSetSuccess` reads it to tell the offering flow from the answering one.
     */
    private boolean isInitiator;
    /**
     * While non-null, remote candidates are buffered here instead of being added. It starts empty
     * for each connection and becomes null once `drainRemoteCandidates` has run.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Guarded by the monitor of this object through the synchronized enable and disable methods,
     * since they are called from both WebRTC and executor threads.
     */
    private Timer statsTimer;

    private PeerConnectionClient() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static PeerConnectionClient getInstance() {
        return INSTANCE;
    }

    /**
     * A connection already held is not disposed here; `closePeerConnection` does that, and queuing
     * it first makes it run before this reset.
     */
    public void createPeerConnection(final List<PeerConnection.IceServer> iceServers, final MediaStream localStream,
                                     final PeerConnectionEvents events) {
        // These fields are reset on the executor, after tasks queued before, such as a close, have
        // run. The connection is built there too, so calls queued after this one see it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionClient.this.events = events;
                isInitiator = false;
                peerConnection = null;
                pcConstraints = null;
                sdpConstraints = null;
                createMediaConstraints();
                // Create peer connection.
                PeerConnectionFactory peerConnectionFactory = PeerConnectionFactoryHolder.getPeerConnectionFactory();
                final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
                // TCP candidates are disabled, so ICE gathers only UDP candidates.
                configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

                peerConnection = peerConnectionFactory.createPeerConnection(configuration, pcConstraints,
                        peerConnectionObserver);

                // The local stream is added before any offer or answer is created, so the local
                // SDP describes its tracks.
                peerConnection.addStream(localStream);
                applyBitrateConfig();
                // A fresh empty list turns buffering on, so candidates that arrive before the
                // descriptions are set are held until drained.
                queuedRemoteCandidates = new ArrayList<IceCandidate>();
            }
        });
    }

    private void applyBitrateConfig() {
        PeerConnectionBitrateConfig config = PeerConnectionBitrateConfig.getInstance();
        int minBitrateKbps = config.getMinBitrate();
        // The configuration is in kbps and WebRTC expects bps. For example, a minimum of 300 and a
        // maximum of 1500 become 300000 and 1500000.
        int maxBitrateKbps = config.getMaxBitrate();
        // Passing null for the current bitrate sets only the lower and upper bounds, in bits per
        // second.
        peerConnection.setBitrate(minBitrateKbps * 1000, null, maxBitrateKbps * 1000);
    }

    /**
     * Stops the stats timer before disposing. Nulling the field makes later queued tasks skip
     * their work, while tasks queued ahead of this one still run against the live connection.
     */
    public void closePeerConnection() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disableStatsEvents();
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // `isInitiator` is set inside the task, just before creating the offer, so it
                // matches the flow whose SDP callbacks follow.
                if (peerConnection != null) {
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    /**
     * In the answering flow `onSetSuccess` also creates an answer on its own once the remote offer
     * is set, without going through this method.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    LOG.debug("Set remote description, type is %s.", sdp.type);
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    // While buffering is on, candidates are kept in arrival order. After a drain
                    // the list is null and candidates go straight to the connection.
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    public synchronized void enableStatsEvents() {
        // Only starts a timer if none is running, and resets `TelteriaStatsHelper` each time it
        // does. The first tick fires immediately and then every 2000 ms.
        if (statsTimer == null) {
            TelteriaStatsHelper.reset();
            statsTimer = new Timer("TelteriaStatsTimer");
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only queues the work, so `getStats` runs on the executor
                    // like every other connection call.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            collectStats();
                        }
                    });
                }
            }, 0, 2000);
        }
    }

    public synchronized void disableStatsEvents() {
        // Cancelling stops future ticks. A `collectStats` task already queued still runs, and it
        // checks the connection for null.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    private void collectStats() {
        if (peerConnection != null) {
            // The report arrives asynchronously on a WebRTC thread and is handed to `events`
            // directly, not through the executor.
            peerConnection.getStats(new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport statsReport) {
                    events.onPeerConnectionStatsReady(statsReport);
                }
            });
        }
    }

    private void createMediaConstraints() {
        // Create peer connection constraints.
        pcConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement is requested as an optional constraint on the connection itself.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        sdpConstraints = new MediaConstraints();
        // Both receive flags are mandatory for offers and answers, so the SDP asks to receive
        // audio and video.
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    private void drainRemoteCandidates() {
        LOG.debug("Start to drain candidates. ");
        // Buffered candidates are added in arrival order, and the list is then nulled so later
        // candidates skip buffering. A second call does nothing.
        if (queuedRemoteCandidates != null) {
            LOG.debug("Candidates queued : %s", queuedRemoteCandidates.size());

            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Runs the video variant of the reordering and keeps the original description type.
     */
    private SessionDescription preferCodecInDescription(SessionDescription sdpDescription, String codec) {
        String sdp = preferCodecInSdp(sdpDescription.description, codec, false);
        return new SessionDescription(sdpDescription.type, sdp);
    }

    /**
     * Moves the codec's payload type to the front of the video (or audio) m-line. For example,
     * `m=video 9 UDP/TLS/RTP/SAVPF 96 97 98` with `a=rtpmap:98 VP9/90000` becomes `m=video 9
     * UDP/TLS/RTP/SAVPF 98 96 97`.
     */
    private String preferCodecInSdp(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The scan stops once both an m-line and an rtpmap match have been seen. The rtpmap match
        // is not tied to the section under the m-line, and a later match before the m-line
        // overwrites an earlier one.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        // Without the wanted m-line, or without a matching rtpmap, the input is returned
        // unchanged.
        if (mLineIndex == -1) {
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            return sdpDescription;
        }
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m-line with three or fewer fields lists no payload types and is left as it is.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            newMLine.append(origLineParts[0]).append(" ");
            newMLine.append(origLineParts[1]).append(" ");
            newMLine.append(origLineParts[2]).append(" ");
            newMLine.append(codecRtpMap);
            for (int i = 3; i < origLineParts.length; i++) {
                if (!origLineParts[i].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[i]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
        }
        // Lines are rejoined with CRLF after each one, including the last, so the result always
        // ends with CRLF.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    // Implementation detail: observe ICE & stream changes and react
    // accordingly.
    private class PeerConnectionObserverImpl implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            LOG.debug("onSignalingChange %s", signalingState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            LOG.debug("onIceConnectionChange %s", newState);
            // These callbacks run on a WebRTC thread, and `events` is called here directly.
            // DISCONNECTED is ignored, so only FAILED reports the loss, after setting
            // `ReportDataManager.status` and stopping stats.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                enableStatsEvents();
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                // Nothing to do while disconnected.
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                LOG.error("Ice connect failed.");
                ReportDataManager.status = 2;
                disableStatsEvents();
                events.onIceDisconnected();
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LOG.debug("onIceConnectionReceivingChange %s,", receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            LOG.debug("onIceGatheringChange %s", iceGatheringState);
        }

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            // Forwarded through the executor, so `events` receives candidates on the executor
            // thread, ordered with the other queued tasks.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(iceCandidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidatesRemoved(iceCandidates);
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            // Remote streams are also forwarded on the executor thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onAddStream(mediaStream);
                }
            });
        }

        /**
         * Stream removal, data channels, renegotiation and added tracks are ignored; nothing is
         * forwarded to `events` for them.
         */
        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

    // Implementation detail: handle offer creation/signaling and answer
    // setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    private class SdpObserverImpl implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The created SDP is set as the local description unchanged, which triggers
                    // `onSetSuccess` again.
                    if (peerConnection != null) {
                        peerConnection.setLocalDescription(sdpObserver, origSdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {
                        // The same callback follows both local and remote sets, so the flow checks
                        // which descriptions exist. Offerer: the local set with no remote sends
                        // the offer, and the later remote answer drains candidates. Answerer: the
                        // remote offer with no local creates an answer, and its local set sends it
                        // and drains.
                        if (isInitiator) {
                            // For offering peer connection we first create
                            // offer and set
                            // local SDP, then after receiving answer set
                            // remote SDP.
                            if (peerConnection.getRemoteDescription() == null) {
                                // We've just set our local SDP so time to send
                                // it.
                                LOG.debug("As initiator:%s, we've just set out local SDP so time to send it.", isInitiator);
                                SessionDescription localSdp = peerConnection.getLocalDescription();
                                events.onLocalDescription(localSdp);
                            } else {
                                // We've just set remote description, so drain
                                // remote and send local ICE candidates.
                                LOG.debug("As initiator:%s, we've just set remote description, so drain remote and send" +
                                        " local ICE candidates.", isInitiator);
                                drainRemoteCandidates();
                            }
                        } else {
                            // For answering peer connection we set remote SDP
                            // and then
                            // create answer and set local SDP.
                            if (peerConnection.getLocalDescription() != null) {
                                // We've just set our local SDP so time to send
                                // it, drain
                                // remote and send local ICE candidates.
                                LOG.debug("As initiator:%s, we've just set our local SDP so time to send it, drain remote" +
                                        " and send local ICE candidates.", isInitiator);
                                events.onLocalDescription(peerConnection.getLocalDescription());
                                drainRemoteCandidates();
                            } else {
                                // We've just set remote SDP, so create the
                                // answer.
                                peerConnection.createAnswer(sdpObserver, sdpConstraints);
                                LOG.debug("As initiator:%s, we've just set remote SDP so time to create answer.", isInitiator);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            LOG.error("SDPObserver onCreateFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each failure is reported twice: first as a specific error carrying the
                    // WebRTC message under code 41004, then as the generic connect-failed error.
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            LOG.error("SDPObserver onSetFailure : " + error);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Set failures are reported the same way as create failures, on the executor
                    // thread.
                    events.onPeerConnectionCreateFailed(new TelteriaVideoError(41004, error));
                    events.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
                }
            });
        }
    }
}
