/*
 * Runs one peer-to-peer call with one remote user, with signaling sent through RTCClient and media
 * through the shared PeerConnectionClient. An int status moves from STATUS_NEW through a pending
 * state and STATUS_ACCEPTED to STATUS_ESTABLISHED and STATUS_CLOSED. The caller goes
 * newInitiativeConversation, then call(), and on an ACCEPTED response builds the peer connection
 * and an offer; the callee goes newPassiveConversation, then accept() or reject(). Two 30-second
 * daemon timers guard the wait for an answer and the wait for ICE, and each acts only if status is
 * still the one it guards. Incoming signaling is filtered by conversation id and remote uid, and
 * teardown reports end and quality data through ReportDataManager before closing the peer
 * connection.
 */
package com.telteria.video.call;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telteria.video.base.LocalStream;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoView;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.base.core.config.ClientConfig;
import com.telteria.video.base.core.config.ClientConfigRetriever;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.peerconnection.PeerConnectionClient;
import com.telteria.video.call.peerconnection.PeerConnectionEvents;
import com.telteria.video.call.recorder.TelteriaRecorder;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.rtc.RTCClient;
import com.telteria.video.call.rtc.SignalingEvents;
import com.telteria.video.call.stats.LocalStreamStatsReport;
import com.telteria.video.call.stats.RemoteStreamStatsReport;
import com.telteria.video.call.stats.TelteriaStatsHelper;
import com.telteria.video.call.utilities.ConversationIdGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * 表示一段会话，即一段点对点连接，会话管理两个参与者（双方）之间的视频连接的建立和关闭。
 */

public class Conversation {

    /**
     * 30 000 ms, shared by the response timer and the connect timer.
     */
    private static final int CALL_TIMEOUT_MS = 30 * 1000;
    /**
     * Built with the level and component list LogUtil holds when this class is first loaded.
     */
    private static final LogWrapper LOG = LogUtil.getLogWrapper(Conversation.class.getSimpleName());


    /**
     * Stays null until startLocalRecording creates a recorder; stopLocalRecording checks for that.
     */
    private TelteriaRecorder recorder;
    private LocalStream localStream;
    /**
     * 本段会话上，另一参与者对应的 Telteria 视频 id。
     */
    private String remoteUid;
    /**
     * Decides whether the local session description is sent as an offer or as an answer.
     */
    private boolean initiator;
    /**
     * The constructor registers this conversation's signalingEvents on it.
     */
    private RTCClient rtcClient;
    private Listener listener;
    private StatsListener statsListener;
    /**
     * Singleton obtained from getInstance, so closing it here closes the instance other code gets
     * too.
     */
    private PeerConnectionClient peerConnectionClient;
    /**
     * Stays empty for the caller, which takes its servers from the accept response or the client
     * config; for the callee it holds the servers from the incoming call.
     */
    private List<PeerConnection.IceServer> iceServers;
    /**
     * Holds one of the STATUS_* constants; it is written from the main thread, the timer threads
     * and the peer connection callbacks.
     */
    private int status;
    private TelteriaVideoCall videoCall;
    /**
     * The constructor overwrites this with the cid it is given, so the generated value is never
     * used.
     */
    private String conversationId = ConversationIdGenerator.genConversationId(System.currentTimeMillis());
    private Handler handler;
    /**
     * Set to null once the task has fired; close() does not cancel it, so the task relies on the
     * status check in onResponseTimeout.
     */
    private Timer responseTimer;
    /**
     * Set to null once it fires; reaching STATUS_ESTABLISHED or STATUS_CLOSED first turns the
     * firing into a no-op.
     */
    private Timer connectTimer;
    //运营平台上报的当次通话的角色 主叫为0 副叫为1
    private int reportType = 0;
    //用于控制上报频率
    private int statsCount = 0;




    /**
     * 表示初始状态，未呼叫 未接受。
     */
    public static final int STATUS_NEW = 0;
    /**
     * 表示呼出等待对方接受。
     */
    public static final int STATUS_OUTGOING_PENDDING = 1;
    /**
     * 表示呼入等待自己接受。
     */
    public static final int STATUS_INCOMING_PENDDING = 2;
    /**
     * 表示已经接受对方的呼叫请求或自己已经发起了呼叫并且被接受，双方尚未建立视频通话。
     */
    public static final int STATUS_ACCEPTED = 3;
    /**
     * 表示已经建立视频通话。
     */
    public static final int STATUS_ESTABLISHED = 4;
    /**
     * 表示通话结束。
     */
    public static final int STATUS_CLOSED = 5;



    /**
     * 一段点对点连接的呼叫者新建一个会话。
     *
     * @param rtcClient      {@link RTCClient} 实例。
     * @param telteriaVideoCall 用于通知 token 错误。
     * @return 一个新的 {@link Conversation} 实例。
     */
    public static Conversation newInitiativeConversation(String remoteUid, RTCClient rtcClient,
                                                         TelteriaVideoCall telteriaVideoCall) {
        // The caller's conversation id comes from the current time. Status stays STATUS_NEW until
        // call() runs.
        String cid = ConversationIdGenerator
                .genConversationId(System.currentTimeMillis());
        // The caller side: initiator is true and iceServers is left empty.
        return new Conversation(cid, remoteUid, true, rtcClient, telteriaVideoCall);
    }

    /**
     * 一段点对点连接的被呼叫者新建一个会话。
     *
     * @param rtcClient      {@link RTCClient} 实例。
     * @param telteriaVideoCall 用于通知 token 错误。
     * @return 一个新的 {@link Conversation} 实例。
     */
    public static Conversation newPassiveConversation(String cid, String remoteUid,
                                                      RTCClient rtcClient,
                                                      TelteriaVideoCall telteriaVideoCall,
                                                      List<PeerConnection.IceServer> iceServers) {
        // The callee side: initiator is false, so the local description is later sent as an
        // answer.
        Conversation conversation = new Conversation(cid, remoteUid, false, rtcClient,
                telteriaVideoCall);
        // Set before the timer starts so that a timeout finds the call still pending.
        conversation.status = STATUS_INCOMING_PENDDING;
        // These may have no password; accept() then fetches a client config instead.
        conversation.iceServers = iceServers;
        // The callee's 30 seconds to accept or reject count from creation, not from when the UI
        // shows the call.
        conversation.startResponseTimer();
        return conversation;
    }

    private Conversation(String cid, String remoteUid, boolean initiator, RTCClient rtcClient,
                        TelteriaVideoCall telteriaVideoCall) {
        this.peerConnectionClient = PeerConnectionClient.getInstance();
        this.iceServers = new ArrayList<>();
        this.status = STATUS_NEW;
        // Posted listener callbacks run on the main thread. Stats callbacks, invoked directly from
        // the peer connection thread, do not.
        this.handler = new Handler(Looper.getMainLooper());
        this.remoteUid = remoteUid;
        this.initiator = initiator;
        this.conversationId = cid;
        this.rtcClient = rtcClient;
        // Field initializers run before the constructor body, so signalingEvents is already set
        // here.
        this.rtcClient.setSignalingEvents(this.signalingEvents);
        this.videoCall = telteriaVideoCall;
    }

    /**
     * 设置监听本段会话的回调。
     *
     * @param listener 用来接收本段会话的相关回调。
     */
    public void setConversationListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null listener is ignored and the current one is kept.
     */
    public void setStatsListener(StatsListener listener){
        if(listener!=null)
        this.statsListener = listener;
    }

    /**
     * 接受建立视频通话，此方法只能被被动接收呼叫一方调用。
     *
     * @param localStream 本地提供的视频流。
     */
    public void accept(final LocalStream localStream) {
        // Marks the call as the callee role for reporting; this happens even when the status check
        // below refuses the accept.
        reportType = 1;
        // Only legal while an incoming call is pending; otherwise it only logs.
        if (status != STATUS_INCOMING_PENDDING) {
            LOG.error("accept() called while status is not STATUS_INCOMING_PENDDING.");
        } else {
            this.localStream = localStream;
            // Servers with a non-empty password are used directly. Otherwise a client config is
            // fetched, and status stays STATUS_INCOMING_PENDDING until it arrives, so the response
            // timer can still fire meanwhile; a config that comes after that is not used.
            if(hasIceServerCredentials(iceServers)){
                // Set before the connect timer starts, since onConnectTimeout only acts in
                // STATUS_ACCEPTED.
                status = STATUS_ACCEPTED;

                // 启动媒体协商超时定时器
                startConnectTimer();
                // The callee creates no offer here; when the peer connection reports a local
                // description, onLocalDescription sends it as an answer because initiator is
                // false.
                peerConnectionClient.createPeerConnection(iceServers, localStream.getMediaStream(), peerConnectionEvents);
                rtcClient.accept(remoteUid, conversationId);
            }else {
                ClientConfigRetriever.getInstance().retrieveClientConfig(new ClientConfigRetriever.ClientConfigCallBack() {
                    @Override
                    public void onClientConfig(ClientConfig clientConfig) {
                        // On failure validateConfig has already reported the error and returns
                        // null.
                        ClientConfig config = validateConfig(clientConfig);
                        if(config == null){
                            LOG.error("Get config failed. ");
                        }else if(status == STATUS_INCOMING_PENDDING){

                            // Reached only if the response timer did not close the call while the
                            // config was being fetched.
                            status = STATUS_ACCEPTED;

                            // 启动媒体协商超时定时器
                            startConnectTimer();
                            peerConnectionClient.createPeerConnection(config.getIceServers(), localStream.getMediaStream(), peerConnectionEvents);
                            rtcClient.accept(remoteUid, conversationId);
                        }
                    }
                });
            }


        }
    }

    /**
     * 拒绝对方请求的建立视频通话
     */
    public void reject() {
        reportType = 1;
        if (status != STATUS_INCOMING_PENDDING) {
            LOG.error("reject() called while status is not STATUS_INCOMING_PENDDING.");
        } else {

            // Device data is reported before the reject is sent to the remote side.
            rtcClient.reportDeviceData(conversationId,reportType);
            rtcClient.reject(remoteUid, conversationId);
            // The response timer later finds the call closed and does nothing.
            status = STATUS_CLOSED;

        }
    }

    /**
     * 关闭建立的视频通话。
     */
    public void close() {
        // Repeat calls do nothing, so cleanup and a bye received from the remote side can both
        // reach here safely.
        if (status != STATUS_CLOSED) {
            status = STATUS_CLOSED;
            // Order: bye to the remote side, the end message, quality data if any, then the peer
            // connection is closed.
            rtcClient.bye(remoteUid, conversationId);
            ReportDataManager.setConversationEndTimeStamp(System.currentTimeMillis());
            rtcClient.sendEndMsg(conversationId,this.reportType,ReportDataManager.getEndProtocolData());
            // Quality data is sent and the shared ReportDataManager data reset only when second
            // data exists.
            if(ReportDataManager.getSecondData()!=null){
                rtcClient.reportQualityData(conversationId,reportType,ReportDataManager.getSecondData());
                ReportDataManager.resetData();
            }
            peerConnectionClient.closePeerConnection();
        }

    }

    /**
     * The same teardown as close() without the bye and without the status change; every caller
     * sets STATUS_CLOSED itself first.
     */
    private void finishLocally() {

        ReportDataManager.setConversationEndTimeStamp(System.currentTimeMillis());
        rtcClient.sendEndMsg(conversationId,this.reportType,ReportDataManager.getEndProtocolData());
        if(ReportDataManager.getSecondData()!=null){
            rtcClient.reportQualityData(conversationId,reportType,ReportDataManager.getSecondData());
            ReportDataManager.resetData();
        }
        peerConnectionClient.closePeerConnection();
    }


    /**
     * 获取另一个参与者的 id。
     *
     * @return 另一个参与者的 id。
     */
    public String getRemoteUid() {
        return remoteUid;
    }

    /**
     * 本段会话的状态。
     * @return 状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns true only when the recorder started; below API 18 it logs and returns false, and an
     * IOException is printed and also gives false.
     */
    public boolean startLocalRecording(File recordFile, TelteriaVideoView localView,
                                       TelteriaVideoView remoteView) {
        boolean success = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LOG.error(String.format("Failed to execute 'startLocalRecording', API level 18 is " +
                    "required(current API level is %d)", Build.VERSION.SDK_INT));
        } else {
            try {
                // The recording size is fixed at 720 by 480 whatever the size of the views.
                recorder = new TelteriaRecorder(recordFile,
                        720, 480);
                recorder.prepare();
                recorder.setRecordViews(localView, remoteView);
                recorder.startRecording();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    public void stopLocalRecording() {
        if (recorder != null) {
            recorder.stopRecording();
        }
    }

    /**
     * Only legal from STATUS_NEW; data is passed through to the remote side unchanged with the
     * call request.
     */
    void call(LocalStream localStream, String data) {
        if(status!=STATUS_NEW){
            LOG.error("call() called, but status was not STATUS_NEW.");
            return ;
        }
        this.localStream = localStream;
        // Set before the timer starts, so a timeout finds the call in STATUS_OUTGOING_PENDDING.
        status = STATUS_OUTGOING_PENDDING;
        rtcClient.call(remoteUid, data, conversationId);
        startResponseTimer();
    }

    /**
     * Chooses the teardown by status: a pending incoming call is rejected, an outgoing, accepted
     * or established call is closed with a bye, a new one is just marked closed, and a closed one
     * is left as it is.
     */
    void cleanup() {
        if (status == STATUS_INCOMING_PENDDING) {
            reject();
        } else if (status == STATUS_OUTGOING_PENDDING ||
                status == STATUS_ESTABLISHED ||
                status == STATUS_ACCEPTED) {
            close();
        } else if(status == STATUS_NEW){
            status = STATUS_CLOSED;
        }

        // Runs for every status, including an already closed call.
        rtcClient.clearRestoreMessages();
    }

    /**
     * A daemon timer, so it does not keep the JVM alive; its task runs on the timer's own thread,
     * not the main thread.
     */
    private void startConnectTimer() {
        // 启动媒体协商超时定时器
        connectTimer = new Timer(true);
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
                // Cancelling the timer ends its thread once its single task has run.
                connectTimer.cancel();
                connectTimer = null;
            }
        }, CALL_TIMEOUT_MS);
    }

    /**
     * 建立P2P连接超时
     */
    private void onConnectTimeout(){
        // onIceConnected moves status to STATUS_ESTABLISHED, which turns a later firing into a
        // no-op.
        if(status == STATUS_ACCEPTED){
            status = STATUS_CLOSED;
            // No bye is sent; the remote side is not told that the connection attempt was
            // abandoned.
            finishLocally();
            notifyError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
        }
    }

    /**
     * Started both for an outgoing call in call() and for an incoming call at creation; only the
     * pending status of the matching side is acted on.
     */
    private void startResponseTimer(){
        //开启只会拨打或者被动接受30s未响应超时 定时器
        responseTimer = new Timer(true);
        responseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onResponseTimeout();
                responseTimer.cancel();
                responseTimer = null;
            }
        }, CALL_TIMEOUT_MS);
    }

    private void onResponseTimeout(){
        // An incoming timeout posts error 41007 to the main thread. An outgoing timeout posts
        // CallStatus.TIMEOUT to the main thread.
        if(status == STATUS_INCOMING_PENDDING){
            // No reject is sent to the caller; the call is only closed locally.
            status = STATUS_CLOSED;
            notifyError(new TelteriaVideoError(41007,"Conversation Conversation Timeout !"));
        }else if(status==STATUS_OUTGOING_PENDDING){
            status = STATUS_CLOSED;
            if(listener!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallResponse(CallStatus.TIMEOUT);
                    }
                });

            }
        }
    }

    /**
     * 处理来自对端的信令消息。
     */
    private SignalingEvents signalingEvents = new SignalingEvents() {
        // Runs on whatever thread RTCClient delivers on, so listener calls are posted to the main
        // thread.
        @Override
        public void onResponse(final CallStatus status, final String cid, String fromUid, List<PeerConnection.IceServer> iceServers) {
            // Responses for another conversation or from another user are only logged.
            if (cid.equals(conversationId) && fromUid.equals(remoteUid)) {

                // The parameter status shadows the field, which is why the field is written as
                // Conversation.this.status below.
                switch (status) {
                    case ACCEPTED:
                        //记录accept的时间
                        ReportDataManager.setAcceptTime(System.currentTimeMillis());
                        break;
                    case REJECTED:
                        // A reject from the remote side reports device data for this call.
                        rtcClient.reportDeviceData(cid,reportType);
                        break;
                }
                // Each matching response, including BUSY and TIMEOUT, is passed on to the
                // listener.
                if(listener!=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCallResponse(status);
                        }
                    });

                }

                // Only the caller reaches this branch, so it creates the offer after building the
                // peer connection. An accept for a call already closed opens nothing.
                if (status == CallStatus.ACCEPTED && Conversation.this.status == STATUS_OUTGOING_PENDDING) {
                    // Set before the connect timer, which only acts in STATUS_ACCEPTED.
                    Conversation.this.status = STATUS_ACCEPTED;

                    // 启动媒体协商超时定时器
                    startConnectTimer();
                    // iceServers here is the response's list, not the field.
                    if(hasIceServerCredentials(iceServers)){
                        if(localStream == null){
                            LOG.error("Call response received ");
                        }
                        peerConnectionClient.createPeerConnection(iceServers, localStream.getMediaStream(), peerConnectionEvents);
                        peerConnectionClient.createOffer();
                    }else {
                        //如果RTCClient未获取到，需要从AP换取ICEServer
                        ClientConfigRetriever.getInstance().retrieveClientConfig(new ClientConfigRetriever.ClientConfigCallBack() {
                            @Override
                            public void onClientConfig(ClientConfig clientConfig) {
                                ClientConfig config = validateConfig(clientConfig);
                                // Checking for STATUS_ACCEPTED keeps a call that was closed while
                                // the config was fetched from opening a peer connection.
                                if(config!=null && Conversation.this.status == STATUS_ACCEPTED){

                                    if(localStream == null){
                                        LOG.error("Call response received ");
                                    }
                                    peerConnectionClient.createPeerConnection(config.getIceServers(), localStream.getMediaStream(), peerConnectionEvents);
                                    peerConnectionClient.createOffer();
                                }
                            }
                        });
                    }
                }

                // A TIMEOUT response leaves status unchanged, so the local response timer still
                // fires its own TIMEOUT later if nothing else closes the call.
                if (status == CallStatus.BUSY || status == CallStatus.REJECTED) {
                    Conversation.this.status = STATUS_CLOSED;
                }

            } else {
                LOG.error("Response cid or remoteUid not match. Local cid : " + conversationId +
                        ", response cid : " + cid + ", local remoteUid : " + remoteUid + ", " +
                        "response remoteUid : " + fromUid + ".");
            }

        }

        @Override
        public void onRemoteDescription(SessionDescription sdp, String cid, String fromUid) {
            // The remote description is only applied when it belongs to this conversation and
            // user.
            if (conversationId.equals(cid) && remoteUid.equals(fromUid)) {
                peerConnectionClient.setRemoteDescription(sdp);
            } else {
                LOG.error("Sdp cid or remoteUid not match. Local cid : " + conversationId +
                        ", response cid : " + cid + ", local remoteUid : " + remoteUid + ", " +
                        "response remoteUid : " + fromUid + ".");
            }
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate, String cid, String fromUid) {
            if (conversationId.equals(cid) && remoteUid.equals(fromUid)) {
                // Remote candidates are passed to the peer connection as they arrive.
                peerConnectionClient.addRemoteIceCandidate(candidate);
            } else {
                LOG.error("Candidate cid or remoteUid not match. Local cid : " + conversationId +
                        ", response cid : " + cid + ", local remoteUid : " + remoteUid + ", " +
                        "response remoteUid : " + fromUid + ".");
            }
        }

        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates, String cid, String fromUid) {
            if (conversationId.equals(cid) && remoteUid.equals(fromUid)) {
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            } else {
                LOG.error("Candidate remove cid or remoteUid not match. Local cid : " + conversationId +
                        ", response cid : " + cid + ", local remoteUid : " + remoteUid + ", " +
                        "response remoteUid : " + fromUid + ".");
            }
        }

        @Override
        public void onByeMessage(String cid, String fromUid) {
            if (conversationId.equals(cid) && remoteUid.equals(fromUid)) {
                // The status is checked when the bye arrives; the listener's onClosed runs before
                // close(), and close() sends a bye back.
                if (status != STATUS_CLOSED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClosed();
                            }
                            close();
                        }
                    });
                }
            } else {
                LOG.error("Bye message cid or remoteUid not match. Local cid : " + conversationId +
                        ", response cid : " + cid + ", local remoteUid : " + remoteUid + ", " +
                        "response remoteUid : " + fromUid + ".");
            }
        }
    };

    /**
     * Callbacks from the peer connection, which map connection progress onto status and forward
     * local SDP and candidates to the remote side.
     */
    private PeerConnectionEvents peerConnectionEvents = new PeerConnectionEvents() {
        @Override
        public void onIceConnected() {
            // Device data is reported once ICE connects, then the call counts as established.
            rtcClient.reportDeviceData(conversationId, reportType);
            status = STATUS_ESTABLISHED;
        }

        @Override
        public void onPeerConnectionCreateFailed(TelteriaVideoError error) {
            // Closes and reports the failure, and tells the listener as onError would; the onError
            // that follows finds the call closed.
            status = STATUS_CLOSED;
            // The failure text is sent as start info with no start data.
            rtcClient.reportStartInfo(conversationId,reportType,error.getMessage(),null);
            finishLocally();
            notifyError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            // The caller sends an offer and the callee an answer, both tagged with this
            // conversation's id.
            if (initiator) {
                rtcClient.sendOfferSdp(sdp, remoteUid, conversationId);
            } else {
                rtcClient.sendAnswerSdp(sdp, remoteUid, conversationId);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            rtcClient.sendLocalIceCandidate(iceCandidate, remoteUid, conversationId);
        }

        @Override
        public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] iceCandidates) {
            rtcClient.sendLocalIceCandidateRemovals(iceCandidates, remoteUid, conversationId);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            //视频开始接收时，上报通话起始信息
            final RemoteStream remoteStream = new RemoteStream(mediaStream);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The received timestamp is taken when the posted task runs, just before the
                    // start info is reported.
                    ReportDataManager.setStreamReceivedTimeStamp(System.currentTimeMillis());
                    rtcClient.reportStartInfo(conversationId,reportType,null,
                            ReportDataManager.getStartProtocolData());
                    if(listener!=null)
                        listener.onStreamReceived(remoteStream);
                }
            });

        }

        @Override
        public void onIceDisconnected() {
            // Closes locally without a bye and reports error 41007 to the listener, as the
            // incoming response timeout does.
            if (status != STATUS_CLOSED) {
                status = STATUS_CLOSED;
                finishLocally();
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new TelteriaVideoError(41007,"Conversation Timeout !"));
                        }
                    });

                }
            }
        }

        @Override
        public void onPeerConnectionStatsReady(RTCStatsReport statsReport) {
            LocalStreamStatsReport.Builder localBuilder = new LocalStreamStatsReport.Builder();
            RemoteStreamStatsReport.Builder remoteBuilder = new RemoteStreamStatsReport.Builder();
            // Splits the raw report into a local and a remote stream report for remoteUid.
            TelteriaStatsHelper.convertToStatsReport(statsReport, remoteUid, localBuilder, remoteBuilder);

            // statsCount starts at 0, so quality data goes out on the 1st callback, then the 31st,
            // 61st and so on; with no second data an empty QualityProtocolData is sent.
            if(statsCount%30==0){
                // 每 30 次统计回调上报一次数据
                rtcClient.reportQualityData(conversationId,reportType,ReportDataManager.getSecondData() == null?
                        new QualityProtocolData() : ReportDataManager.getSecondData());
            }

            statsCount ++;
            // Unlike the other listener calls these are not posted, so the listener must handle
            // being called off the main thread.
            if(statsListener != null){
                statsListener.onLocalStreamStatsReport(localBuilder.build());
                statsListener.onRemoteStreamStatsReport(remoteBuilder.build());
            }

        }

        @Override
        public void onError(final TelteriaVideoError error) {
            // Only the first error closes the call; later errors and those after close are
            // dropped.
            if (status != STATUS_CLOSED) {
                status = STATUS_CLOSED;
                finishLocally();
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });

                }
            }
        }
    };

    /**
     * Returns the config only when its code is 0. A null config or an unknown code goes to the
     * listener as COULD_NOT_GET_CONFIG; codes 1 and 2 go to videoCall as TOKEN_INVALID and
     * TOKEN_EXPIRED, and the listener hears nothing.
     */
    private ClientConfig validateConfig(ClientConfig clientConfig) {
        if (clientConfig == null) {
            LOG.error("Error while retrieve client config. Client config is null.");
            notifyError(TelteriaVideoErrors.COULD_NOT_GET_CONFIG);
        } else {
            int code = clientConfig.getCode();
            if (code != 0) {
                if (code == 1) {
                    videoCall.notifyTokenError(TelteriaVideoErrors.TOKEN_INVALID);
                } else if (code == 2) {
                    videoCall.notifyTokenError(TelteriaVideoErrors.TOKEN_EXPIRED);
                } else {
                    LOG.error("Retrieve client config error. code is : " + code + ".");
                    notifyError(TelteriaVideoErrors.COULD_NOT_GET_CONFIG);
                }
            } else {
                return clientConfig;
            }
        }

        return null;
    }

    /**
     * The error is dropped when no listener is set; otherwise it is delivered later on the main
     * thread.
     */
    private void notifyError(final TelteriaVideoError error) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }


    /**
     * True if any server has a non-null, non-empty password; an empty list gives false. Example:
     * passwords "" and "p" give true.
     */
    private boolean hasIceServerCredentials(List<PeerConnection.IceServer> iceServers){
        if (!iceServers.isEmpty()) {
            for (PeerConnection.IceServer iceServer :
                    iceServers) {
                if (iceServer.password != null && !iceServer.password.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }




    /**
     * Every callback this class makes on this interface is posted to the main thread; onClosed is
     * only called when the remote side sends a bye.
     */
    public interface Listener {

        /**
         * 在建立视频通话时发生错误时调用。
         *
         * @param error 表明错误的信息，错误代码参见 {@link TelteriaVideoError}。
         */
        void onError(TelteriaVideoError error);

        /**
         * 在本端的视频连接建立时调用，本端可以和远端连通。
         *
         * @param remoteStream 远端视频流。
         */
        void onStreamReceived(RemoteStream remoteStream);

        /**
         * 本段对话被关闭。
         */
        void onClosed();

        /**
         * 接收网络返回信息
         * @param status 对方的响应状态。
         */
        void onCallResponse(CallStatus status);
    }



    /**
     * Each stats callback delivers both reports, the local one first.
     */
    public interface StatsListener {

        /**
         * 统计本地（采集端）视频流的 {@link LocalStreamStatsReport}
         *
         * @param localStreamStatsReport 统计实体
         */
        void onLocalStreamStatsReport(LocalStreamStatsReport localStreamStatsReport);


        /**
         * 统计远端（渲染端）视频流的 {@link RemoteStreamStatsReport}
         *
         * @param remoteStreamStatsReport 统计实体
         */
        void onRemoteStreamStatsReport(RemoteStreamStatsReport remoteStreamStatsReport);

    }



}
