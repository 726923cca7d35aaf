/*
 * Drives TelteriaVideoCall end to end against StandIn: token errors, an outgoing call, stored end
 * reports, incoming calls accepted or rejected, a late accept, a failed peer connection and
 * stop()/start(). Listener callbacks only append to the four lists, and the tests poll them with
 * StandIn.until() or flush the main looper before asserting. TelteriaVideoCall and
 * TelteriaVideoInitializer are reached as singletons, so each test sets its own listener and
 * token, and the tests that call stop() call start() again before they end.
 */
package com.telteria.video.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteria.video.StandIn;
import com.telteria.video.base.LocalStream;
import com.telteria.video.base.LocalStreamOptions;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.call.database.DatabaseReportInfo;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.rtc.CallingEvents;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class TelteriaVideoCallTest {
    /**
     * JUnit makes a new instance for each test, so these lists start empty in each one.
     */
    private final List<TelteriaVideoError> errors = new ArrayList<>();
    private final List<Conversation> called = new ArrayList<>();
    private final List<RemoteStream> streams = new ArrayList<>();
    private final List<CallStatus> responses = new ArrayList<>();

    /**
     * Runs once before any test in the class, since every test talks to StandIn through
     * videoUser() and Peer.
     */
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    /**
     * Token rejected, then a call to the machine's camera up to its stream and the acked end
     * report, then an incoming call accepted and one rejected.
     */
    @Test
    public void tokenErrorCallCloseAndIncomingCalls() throws Exception {
        // Index 0 of each pair is the id that messages are addressed to with "to"; index 1 is the
        // token.
        String[] me = StandIn.videoUser("sdk-callee", "1");
        String[] other = StandIn.videoUser("sdk-caller", "1");
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", "unknown");
        TelteriaVideoInitializer.getInstance().setToken("unknown");
        TelteriaVideoCall call = TelteriaVideoCall.getInstance();
        call.setListener(callListener());
        // Both the initial token and the one set afterwards are unknown, which comes back as
        // TOKEN_INVALID through onTokenError.
        StandIn.until(() -> errors.contains(TelteriaVideoErrors.TOKEN_INVALID));

        TelteriaVideoInitializer.getInstance().setToken(me[1]);
        LocalStream stream = LocalStream.create(new LocalStreamOptions.Builder()
                .captureVideo(false).captureAudio(false).build());
        Conversation outgoing = call.call("1", stream, "x");
        outgoing.setConversationListener(listener());
        // Waiting for the remote stream first means the status below is read after the connection
        // came up.
        StandIn.until(() -> streams.size() == 1);
        assertEquals(Conversation.STATUS_ESTABLISHED, outgoing.getStatus());

        // closed while signaling is down, so bye and the end report wait for the next connack
        call.stop();
        // Diffing the stored end reports before and after close() isolates the one this
        // conversation left, even if others were already stored.
        List<String> before = endReports();
        outgoing.close();
        List<String> after = endReports();
        after.removeAll(before);
        assertEquals(1, after.size());
        call.start();
        // The wait ends once the stored end row for that cid is gone, which follows the
        // acknowledgement of the report.
        StandIn.until(() -> ReportDataManager.getReportData(after.get(0), "end") == null);

        StandIn.Peer caller = StandIn.Peer.signaling(other[1]);
        // org.json accepts these unquoted keys and values; "to" is added afterwards so the message
        // reaches this client.
        caller.send(new JSONObject("{type:call,cid:in1,msg:{data:y,iceServers:[]}}").put("to", me[0]));
        StandIn.until(() -> called.size() == 1);
        Conversation incoming = called.get(0);
        incoming.setConversationListener(listener());
        incoming.accept(stream);
        assertEquals("in1", caller.await("accept").getString("cid"));
        // A minimal video offer is enough for the client to answer; the doubled backslashes reach
        // org.json as \r\n escapes inside the quoted sdp.
        caller.send(new JSONObject("{type:offer,cid:in1,msg:{sdp:'v=0\\r\\nm=video 9 RTP/SAVPF 96\\r\\na=sendonly\\r\\n'}}")
                .put("to", me[0]));
        assertNotNull(caller.await("answer").getJSONObject("msg").getString("sdp"));
        StandIn.until(() -> streams.size() == 2);
        assertEquals(Conversation.STATUS_ESTABLISHED, incoming.getStatus());
        incoming.close();
        assertEquals("in1", caller.await("bye").getString("cid"));

        caller.send(new JSONObject("{type:call,cid:in2,msg:{}}").put("to", me[0]));
        StandIn.until(() -> called.size() == 2);
        called.get(1).reject();
        assertEquals("in2", caller.await("reject").getString("cid"));
        caller.close();
        stream.close();
    }

    /**
     * A call and a token error posted before the app clears its listener still reach the listener
     * that was set, with the conversation that was created.
     */
    @Test
    public void postedCallAndTokenErrorOutliveAClearedListener() throws Exception {
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", "unknown");
        TelteriaVideoCall call = TelteriaVideoCall.getInstance();
        call.setListener(callListener());
        // Reflection reaches the private CallingEvents so an incoming call can be raised without
        // signaling.
        Field events = TelteriaVideoCall.class.getDeclaredField("callingEvents");
        events.setAccessible(true);
        ((CallingEvents) events.get(call)).onCalled("posted", "peer", "d", new ArrayList<PeerConnection.IceServer>());
        call.notifyTokenError(TelteriaVideoErrors.TOKEN_EXPIRED);
        call.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("peer", called.get(0).getRemoteUid());
        assertTrue(errors.contains(TelteriaVideoErrors.TOKEN_EXPIRED));
        // Rejects the raised conversation so it does not stay open after the test.
        called.get(0).reject();
    }

    /**
     * An accept that comes after the caller hung up opens nothing, a peer connection that fails
     * (the peer answers instead of offering) is told to the listener, and a token change after
     * stop() does not start receiving calls again.
     */
    @Test
    public void lateAcceptFailedConnectionAndTokenChangeWhileStopped() throws Exception {
        String[] me = StandIn.videoUser("sdk-late", "1");
        String[] other = StandIn.videoUser("sdk-late-peer", "1");
        TelteriaVideoInitializer.initialize(RuntimeEnvironment.getApplication(), "app", me[1]);
        TelteriaVideoInitializer.getInstance().setToken(me[1]);
        TelteriaVideoCall call = TelteriaVideoCall.getInstance();
        call.setListener(callListener());
        StandIn.Peer peer = StandIn.Peer.signaling(other[1]);
        LocalStream stream = LocalStream.create(new LocalStreamOptions.Builder()
                .captureVideo(false).captureAudio(false).build());
        Conversation outgoing = call.call(other[0], stream, "x");
        outgoing.setConversationListener(listener());
        // The call message yields the cid that the peer must reuse for its late accept.
        String cid = peer.await("call").getString("cid");
        outgoing.close();
        peer.await("bye");
        // This accept arrives after bye; the listener still hears ACCEPTED, but the conversation
        // stays closed.
        peer.send(new JSONObject("{type:accept,msg:{}}").put("cid", cid).put("to", me[0]));
        StandIn.until(() -> responses.contains(CallStatus.ACCEPTED));
        assertEquals(Conversation.STATUS_CLOSED, outgoing.getStatus());

        peer.send(new JSONObject("{type:call,cid:failed,msg:{}}").put("to", me[0]));
        StandIn.until(() -> called.size() == 1);
        called.get(0).setConversationListener(listener());
        called.get(0).accept(stream);
        peer.await("accept");
        // Answering a conversation that waits for an offer makes its peer connection fail, which
        // reaches the listener as CONVERSATION_CONNECT_FAILED and closes the conversation.
        peer.send(new JSONObject("{type:answer,cid:failed,msg:{sdp:'v=0\\r\\n'}}").put("to", me[0]));
        StandIn.until(() -> errors.contains(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED));
        assertEquals(Conversation.STATUS_CLOSED, called.get(0).getStatus());

        call.stop();
        // A token change while stopped must not reconnect; the sleeps give any reconnect and the
        // incoming call time to arrive before the looper is flushed.
        TelteriaVideoInitializer.getInstance().setToken(me[1]);
        Thread.sleep(500);
        peer.send(new JSONObject("{type:call,cid:stopped,msg:{}}").put("to", me[0]));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the earlier failed call is in the list, so the call sent while stopped never
        // reached onCalled.
        assertEquals(1, called.size());
        // Restarts signaling so the singleton is not left stopped for later tests.
        call.start();
        peer.close();
        stream.close();
    }

    private TelteriaVideoCall.Listener callListener() {
        return new TelteriaVideoCall.Listener() {
            @Override
            public void onCalled(Conversation conversation, String data) {
                called.add(conversation);
            }

            @Override
            public void onTokenError(TelteriaVideoError error) {
                errors.add(error);
            }
        };
    }

    private Conversation.Listener listener() {
        return new Conversation.Listener() {
            @Override
            public void onError(TelteriaVideoError error) {
                errors.add(error);
            }

            @Override
            public void onStreamReceived(RemoteStream remoteStream) {
                streams.add(remoteStream);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onCallResponse(CallStatus status) {
                responses.add(status);
            }
        };
    }

    /**
     * Collects the cids of stored reports of type "end"; the first test diffs two such lists
     * around close().
     */
    private static List<String> endReports() {
        List<String> cids = new ArrayList<>();
        for (DatabaseReportInfo info : ReportDataManager.getAllFailedData()) {
            if (info.type.equals("end")) {
                cids.add(info.cid);
            }
        }
        return cids;
    }
}
