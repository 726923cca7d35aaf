/*
 * Acts as the process-wide entry point for video calls. Creating the singleton wires
 * `callingEvents` into an `RTCClient`, connects it at once, and registers a token listener that
 * reconnects whenever the token changes. Incoming calls become a passive `Conversation` only while
 * no open conversation is held; otherwise the caller gets a busy reply. `call` replaces the held
 * conversation with an outgoing one. Call and token-error notices are posted to the `Listener` on
 * the main thread, and a token error raised with no listener set is kept until `setListener` hands
 * it over. `start` and `stop` toggle the connection, and the `started` flag decides whether a
 * token change reconnects.
 */
package com.telteria.video.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telteria.video.base.LocalStream;
import com.telteria.video.base.LocalStreamOptions;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoInitializer;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.call.rtc.CallingEvents;
import com.telteria.video.call.rtc.RTCClient;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * 野狗视频通信入口
 */

public class TelteriaVideoCall {

    /**
     * `onCalled` and token errors raised through `notifyTokenError` run on the main thread via
     * `handler`. A token error stored earlier is delivered instead on whatever thread calls
     * `setListener`.
     */
    public interface Listener {
        void onCalled(Conversation conversation, String data);

        void onTokenError(TelteriaVideoError error);
    }

    private RTCClient rtcClient = new RTCClient();
    /**
     * Bound to the main looper, so runnables posted here run on the main thread whatever thread
     * the `RTCClient` reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private Conversation conversation;
    /**
     * It is volatile so a write from `start`, `stop` or the constructor is visible to `reconnect`,
     * which can be reached from the token listener's thread.
     */
    private volatile boolean started = false;
    /**
     * Holds the latest token error raised while no listener was set; a later one overwrites an
     * earlier one. It is cleared when `setListener` delivers it or when the token changes.
     */
    private TelteriaVideoError pendingTokenError;

    private CallingEvents callingEvents = new CallingEvents() {
        @Override
        public void onCalled(final String cid, final String peerUid, final String data, final List<PeerConnection.IceServer> iceServers) {
            // STATUS_CLOSED means the previous conversation has been cleaned up.
            if (conversation == null || conversation.getStatus() == Conversation.STATUS_CLOSED) {
                // Only one conversation is tracked at a time. A new incoming call replaces it only
                // when none exists or the previous one has reached STATUS_CLOSED.
                conversation = Conversation.newPassiveConversation(cid, peerUid, rtcClient, TelteriaVideoCall.this, iceServers);
                // Captured in a final local so the posted runnable hands over this conversation
                // even if the field is replaced before it runs.
                final Conversation created = conversation;
                // The listener is read once here, so setting or clearing it afterwards does not
                // change this delivery. Unlike token errors, an incoming call that arrives with no
                // listener set is not stored.
                final Listener listener = TelteriaVideoCall.this.listener;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCalled(created, data);
                        }
                    });
                }
            } else {
                // The existing conversation is kept untouched; only the new caller, identified by
                // `peerUid` and `cid`, gets the busy reply.
                rtcClient.busy(peerUid, cid);
            }
        }

        @Override
        public void onTokenInvalid() {
            notifyTokenError(TelteriaVideoErrors.TOKEN_INVALID);
        }

        @Override
        public void onTokenExpired() {
            notifyTokenError(TelteriaVideoErrors.TOKEN_EXPIRED);
        }

    };

    /**
     * Double-checked locking on the volatile `instance`: only the first caller builds the object,
     * and building it already connects the `RTCClient`.
     */
    public static TelteriaVideoCall getInstance() {
        if (instance == null) {
            synchronized (TelteriaVideoCall.class) {
                if (instance == null) {
                    instance = new TelteriaVideoCall();
                }
            }
        }
        return instance;
    }

    /**
     * @param context  上下文
     * @param videoAppId 通信id
     * @param token    Token
     * @deprecated please use {@link TelteriaVideoInitializer#initialize} instead
     */
    @Deprecated
    public static void initialize(Context context, String videoAppId, String token) {
        TelteriaVideoInitializer.initialize(context, videoAppId, token);
    }

    /**
     * @param token Token
     * @deprecated please use {@link TelteriaVideoInitializer#setToken} instead
     */
    @Deprecated
    public void setToken(String token) {
        TelteriaVideoInitializer.getInstance().setToken(token);
    }

    private static volatile TelteriaVideoCall instance = null;

    /**
     * Events are attached before `connect` so the client has its handler when the connection
     * starts. The registered token listener reaches this same object through `getInstance`.
     */
    private TelteriaVideoCall() {
        rtcClient.setCallingEvents(callingEvents);
        rtcClient.connect();
        started = true;
        TelteriaVideoInitializer.getInstance().addTokenListener(new TelteriaVideoInitializer.TokenListener() {
            @Override
            public void onTokenChanged(String token) {
                TelteriaVideoCall.getInstance().reconnect();
            }
        });
    }

    private void reconnect() {
        // A token change discards any stored token error, so `setListener` will not report it
        // after this point.
        pendingTokenError = null;
        // After stop() nothing reconnects; the next start() connects with the new token.
        if (!started) {
            return;
        }
        // Reconnecting is done as a full disconnect followed by a connect, which makes the client
        // use the new token.
        rtcClient.disconnect();
        rtcClient.connect();
        started = true;
    }

    /**
     * 设置callback 监听 {@link Listener}
     *
     * @param listener {@link Listener}
     */
    public void setListener(Listener listener) {
        this.listener = listener;

        // The stored error is delivered synchronously and then cleared, so it is reported once.
        // Passing null leaves it stored for a later listener.
        if (pendingTokenError != null && listener != null) {
            listener.onTokenError(pendingTokenError);
            pendingTokenError = null;
        }
    }

    /**
     * 创建本地素材
     *
     * @param options 素材创建参数 {@link LocalStreamOptions}
     * @deprecated {@link LocalStream#create(LocalStreamOptions)}
     */
    @Deprecated
    public LocalStream createLocalStream(LocalStreamOptions options) {
        return LocalStream.create(options);
    }

    /**
     * 发起通话
     *
     * @param uid         通话对方标识 (当前通话操作方为caller)
     * @param localStream 本地素材 {@link LocalStream}
     */
    public Conversation call(String uid, LocalStream localStream, String data) {
        // An open conversation is cleaned up before being replaced; a closed one is simply
        // dropped.
        if (conversation != null && conversation.getStatus() != Conversation.STATUS_CLOSED) {
            conversation.cleanup();
        }
        conversation = Conversation.newInitiativeConversation(uid, rtcClient, this);
        // The returned conversation is the one now held, so a later incoming call is answered busy
        // until it reaches `STATUS_CLOSED`.
        conversation.call(localStream, data);
        return conversation;
    }

    /**
     * 停止接收电话
     */
    public void stop() {
        // Disconnects even if already stopped. Afterwards `reconnect` does nothing until `start`
        // runs.
        rtcClient.disconnect();
        started = false;
    }

    /**
     * 开始接收电话
     */
    public void start() {
        // Does nothing while started, so repeated calls do not open a second connection.
        if (!started) {
            rtcClient.connect();
            started = true;
        }
    }

    /**
     * Used by the token callbacks in `callingEvents`. With no listener set the error is only
     * stored, and a later error replaces it.
     */
    void notifyTokenError(final TelteriaVideoError error) {
        final Listener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTokenError(error);
                }
            });
        } else {
            pendingTokenError = error;
        }
    }
}
