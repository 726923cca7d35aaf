/*
 * Checks RTCClient's signaling, both against StandIn and fed straight into its WebSocket observer:
 * messages queued until the connack, ice servers taken from the connack, and candidate removals
 * written and read with the same keys. Both tests give the client an Events object, which only
 * collects removed candidates and ice server lists for the asserts.
 */
package com.telteria.video.call.rtc;

import static org.junit.Assert.assertEquals;

import com.telteria.video.StandIn;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.call.CallStatus;

import de.tavendo.autobahn.WebSocket;

import java.lang.reflect.Field;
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
    private final List<PeerConnection.IceServer> servers = new ArrayList<>();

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
        // The peer logs in first so it is online when the client's queued call is released.
        StandIn.Peer peer = StandIn.Peer.signaling(other[1]);
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", me[1]);
        RTCClient client = new RTCClient();
        client.setSignalingEvents(new Events());
        // call() and sendLocalIceCandidateRemovals() run before connect(), so both must wait for
        // the connack.
        client.call(other[0], "x", "q1");
        client.sendLocalIceCandidateRemovals(new IceCandidate[]{new IceCandidate("video", 1, "candidate:1 1 udp 1 127.0.0.1 9 typ host")},
                other[0], "q1");
        client.connect();

        JSONObject call = peer.await("call");
        // The call was sent with no ice servers of its own; the one it carries came from the
        // connack.
        assertEquals("turn:localhost:3478", call.getJSONObject("msg").getJSONArray("iceServers").getJSONObject(0).getString("url"));
        JSONObject removal = peer.await("candidate-remove");
        // Echoing the removal back, addressed to this client, makes the client parse what it
        // wrote.
        peer.send(removal.put("to", me[0]));
        StandIn.until(() -> removed.size() == 1);
        // sdpMid, sdpMLineIndex and sdp all survive the round trip only if writer and reader use
        // the same keys.
        assertEquals("video", removed.get(0).sdpMid);
        assertEquals(1, removed.get(0).sdpMLineIndex);
        assertEquals("candidate:1 1 udp 1 127.0.0.1 9 typ host", removed.get(0).sdp);
        client.disconnect();
        peer.close();
    }

    /**
     * The connack's STUN servers carry no type; they are kept as plain servers, and responses and
     * calls that list them still arrive.
     */
    @Test
    public void iceServersWithoutTypeAreNoTurn() throws Exception {
        RTCClient client = new RTCClient();
        client.setSignalingEvents(new Events());
        client.setCallingEvents(new Events());
        // Reflection reaches the private socket observer so text messages can be fed in without a
        // connection.
        Field field = RTCClient.class.getDeclaredField("socketObserver");
        field.setAccessible(true);
        WebSocket.WebSocketConnectionObserver socket = (WebSocket.WebSocketConnectionObserver) field.get(client);
        socket.onTextMessage("{type:connack,msg:{code:0,iceServers:[{url:'stun:s:19302'},{url:'turn:t:3478',type:turn}]}}");
        // The accept's response receives the connack servers: the untyped STUN one with an empty
        // password and the turn one with the credential c.
        socket.onTextMessage("{type:accept,cid:a,from:p,msg:{turnCredential:{username:u,credential:c}}}");
        socket.onTextMessage("{type:call,cid:b,from:p,msg:{iceServers:[{url:'stun:s:19302'}]}}");
        // Two servers come from the accept and one from the call, which lists only the STUN
        // server.
        assertEquals(3, servers.size());
        assertEquals("", servers.get(0).password);
        assertEquals("c", servers.get(1).password);
        assertEquals("stun:s:19302", servers.get(2).url);
    }

    /**
     * Serves as both SignalingEvents and CallingEvents; only calls, responses and candidate
     * removals are recorded.
     */
    private class Events implements SignalingEvents, CallingEvents {
        @Override
        public void onCalled(String cid, String from, String data, List<PeerConnection.IceServer> iceServers) {
            servers.addAll(iceServers);
        }

        @Override
        public void onTokenExpired() {
        }

        @Override
        public void onTokenInvalid() {
        }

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
            servers.addAll(iceServer);
        }
    }
}
