package com.telteria.video.call.rtc;

import static org.junit.Assert.assertEquals;

import com.telteria.video.StandIn;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.call.CallStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class RTCClientTest {
    private final List<IceCandidate> removed = new ArrayList<>();

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    /**
     * Messages sent before the connack wait for it, a waiting call then carries the connack's ice
     * servers, and removed candidates are written under the keys they are read with.
     */
    @Test
    public void queuedUntilConnackAndCandidateRemovalsRoundTrip() throws Exception {
        String[] me = StandIn.videoUser("rtc-me", "2");
        String[] other = StandIn.videoUser("rtc-other", "2");
        StandIn.Peer peer = StandIn.Peer.signaling(other[1]);
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", me[1]);
        RTCClient client = new RTCClient();
        client.setSignalingEvents(new Events());
        client.call(other[0], "x", "q1");
        client.sendLocalIceCandidateRemovals(new IceCandidate[]{new IceCandidate("video", 1, "candidate:1 1 udp 1 127.0.0.1 9 typ host")},
                other[0], "q1");
        client.connect();

        JSONObject call = peer.await("call");
        assertEquals("turn:localhost:3478", call.getJSONObject("msg").getJSONArray("iceServers").getJSONObject(0).getString("url"));
        JSONObject removal = peer.await("candidate-remove");
        peer.send(removal.put("to", me[0]));
        StandIn.until(() -> removed.size() == 1);
        assertEquals("video", removed.get(0).sdpMid);
        assertEquals(1, removed.get(0).sdpMLineIndex);
        assertEquals("candidate:1 1 udp 1 127.0.0.1 9 typ host", removed.get(0).sdp);
        client.disconnect();
        peer.close();
    }

    private class Events implements SignalingEvents {
        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates, String cid, String from) {
            for (IceCandidate candidate : candidates) {
                removed.add(candidate);
            }
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp, String cid, String from) {
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate, String cid, String from) {
        }

        @Override
        public void onByeMessage(String cid, String peerUid) {
        }

        @Override
        public void onResponse(CallStatus answer, String cid, String peerUid, List<PeerConnection.IceServer> iceServer) {
        }
    }
}
