/*
 * Keeps a WebSocket signaling connection for video calls: it opens the socket, sends a connect
 * message carrying the token and app id, and after the server's connack reply resends anything
 * queued while offline. Outgoing call, response, SDP, ICE candidate and report messages are JSON
 * objects with type, cid, to and msg fields, and all of them pass through sendText, which writes
 * to the socket or queues. Incoming JSON is dispatched by its type field to handlers that parse it
 * and call the CallingEvents or SignalingEvents listener. Reconnects come from a one-second retry
 * after close and from network type changes, both gated by shouldReconnect and the DISCONNECTED
 * state and run on one handler thread. Start, device and end reports are stored through
 * ReportDataManager and resent until a matching ack deletes them or their retry count passes
 * three.
 */
package com.telteria.video.call.rtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.telteria.video.base.core.NetworkMonitor;
import com.telteria.video.base.core.VideoContext;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.CallStatus;
import com.telteria.video.call.Version;
import com.telteria.video.call.database.DatabaseReportInfo;
import com.telteria.video.call.platform.DeviceInfoManager;
import com.telteria.video.call.platform.NetWorkManager;
import com.telteria.video.call.report.EndProtocolData;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.report.StartProtocolData;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * WebSocket signaling client.
 */
public class RTCClient {
    /**
     * Period of the heartbeat timer, 30000 ms; the first beat goes out at once when the socket
     * opens.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 30000;
    /**
     * Bound to the socket HandlerThread's looper; reconnect checks are posted here so they run one
     * at a time.
     */
    private Handler socketHandler;
    /**
     * Replaced with a new instance on every connection attempt, so callers always act on the
     * latest socket.
     */
    private WebSocketConnection webSocket;
    /**
     * Counter sent as the heartbeat text; reset to 0 when the socket closes, so each connection
     * starts again at "0".
     */
    private int heartbeatCount = 0;
    private LogWrapper logger = LogUtil.getLogWrapper(RTCClient.class.getSimpleName());
    /**
     * Read from the system property "telteria.rtc.url" when that is set; a connack carrying a
     * "url" overwrites it before the next connect.
     */
    private String serverUrl = System.getProperty("telteria.rtc.url", "wss://rtc.example:2500/ws");
    /**
     * Volatile because the handler thread, the timer thread, WebSocket callbacks and callers all
     * read or write it.
     */
    private volatile ConnectState connectState = ConnectState.NEW;
    private Timer heartbeatTimer = new Timer();
    private CallingEvents callingEvents;
    private SignalingEvents signalingEvents;
    /**
     * Filled from the connack reply; it stays an empty array until then, so a call sent earlier
     * carries no ICE servers unless it was queued and patched on resend.
     */
    private JSONArray iceServers = new JSONArray();
    /**
     * Raw JSON strings that sendText could not send because the state was not CONNECTED; they are
     * flushed and cleared after the next connack.
     */
    private List<String> pendingMessages = new ArrayList<>();
    /**
     * Cleared by disconnect() so that network changes are ignored after an explicit disconnect;
     * connect() sets it again.
     */
    private volatile boolean networkMonitorEnabled = true;
    /**
     * Gate for every automatic reconnect; it is cleared by an explicit disconnect, by loss of
     * network and by a token-invalid or token-expired connack.
     */
    private volatile boolean shouldReconnect = false;
    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private final NetworkMonitor.Observer networkObserver = new NetworkMonitor.Observer() {
        /**
         * Callback fired once the device's connection type is changed.
         */
        @Override
        public void onConnectionTypeChanged(NetworkMonitor.ConnectionType connectionType) {
            // Values are only concatenated when debug logging is on, which avoids building the
            // string otherwise.
            if (logger.logsDebug()) {
                logger.info("connection type :" + connectionType + ",networkMonitorEnabled:" + networkMonitorEnabled);
            }
            if (networkMonitorEnabled) {
                // Connection types not listed below leave both flags unchanged.
                switch (connectionType) {
                    case CONNECTION_NONE:
                        // With no network, a pending onClose retry sees the flag cleared and does
                        // nothing.
                        shouldReconnect = false;
                        break;
                    case CONNECTION_ETHERNET:
                    case CONNECTION_WIFI:
                    case CONNECTION_4G:
                    case CONNECTION_3G:
                    case CONNECTION_2G:
                        // Any usable network re-enables reconnecting; tryConnect still only acts
                        // if the socket is DISCONNECTED.
                        shouldReconnect = true;
                        tryConnect();
                        break;
                }
            }
        }
    };

    /**
     * Each client registers its own network observer and starts its own socket thread.
     */
    public RTCClient() {
        registerNetworkObserver();
        startSocketThread();
    }

    private void registerNetworkObserver() {
        this.networkMonitor.addObserver(this.networkObserver);
    }

    private void startSocketThread() {
        HandlerThread socketThread = new HandlerThread("rtcclient-socket-thread");
        // Daemon, so this thread does not keep the process alive on its own.
        socketThread.setDaemon(true);
        socketThread.start();
        socketHandler = new Handler(socketThread.getLooper());
    }

    /**
     * Sets both flags and connects at once without going through tryConnect's state check;
     * connectState is left as it is until onOpen or onClose changes it.
     */
    public synchronized void connect() {
        this.networkMonitorEnabled = true;
        this.shouldReconnect = true;
        connectWebSocket();
    }

    /**
     * Posts the check to the socket thread, so it is serialized with onClose retries; a state of
     * NEW, CONNECTING or CONNECTED makes the posted task do nothing.
     */
    private void tryConnect() {
        this.socketHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldReconnect && connectState == ConnectState.DISCONNECTED) {
                    logger.info("tryConnect invoked.");
                    reconnect();
                }
            }
        });
    }

    /**
     * Marks the state CONNECTING before connecting, so a second queued tryConnect or onClose retry
     * finds it is no longer DISCONNECTED and skips.
     */
    private synchronized void reconnect() {
        this.connectState = ConnectState.CONNECTING;
        connectWebSocket();
    }

    /**
     * A failed connect or a bad URI is only logged; the state is not changed here, so a later
     * retry depends on onClose or a network change.
     */
    private void connectWebSocket() {
        webSocket = new WebSocketConnection();
        try {
            logger.debug("Start to connect websocket. %s", serverUrl);
            webSocket.connect(new URI(serverUrl), socketObserver);
        } catch (WebSocketException e) {
            logger.error("Create websocket connection failed.", e);
        } catch (URISyntaxException e) {
            logger.error("Bad URI. " + serverUrl + ".", e);
        }
    }

    /**
     * The flags are cleared before the socket is closed so that the retry posted by onClose and
     * any network change both skip reconnecting.
     */
    public void disconnect() {
        this.networkMonitorEnabled = false;
        this.shouldReconnect = false;
        webSocket.disconnect();
        connectState = ConnectState.DISCONNECTED;
    }

    public void setCallingEvents(CallingEvents callingEvents) {
        this.callingEvents = callingEvents;
    }

    public void setSignalingEvents(SignalingEvents signalingEvents) {
        this.signalingEvents = signalingEvents;
    }

    /**
     * The ICE servers known at this moment are embedded; if the message is queued,
     * resendPendingMessages replaces them with the connack's list.
     */
    public void call(String to, String data, String cid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "call");
            json.put("cid", cid);
            json.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("iceServers", iceServers);
            msg.put("data", data);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * accept the call request. The answer.
     */
    public void accept(String to, String cid) {
        // The accept time is recorded before the message is built, whether it is sent now or
        // queued.
        ReportDataManager.setAcceptTime(System.currentTimeMillis());
        sendSignalMessage(to, cid, "accept");
    }

    /**
     * busy the call request.The user is busy.
     */
    public void busy(String to, String cid) {
        sendSignalMessage(to, cid, "busy");
    }

    /**
     * reject the call request.The user reject it.
     */
    public void reject(String to, String cid) {
        sendSignalMessage(to, cid, "reject");
    }

    /**
     * publish bye message.
     */
    public void bye(String to, String cid) {
        sendSignalMessage(to, cid, "bye");
    }

    /**
     * Send Offer SDP to the other participant.
     */
    public void sendOfferSdp(final SessionDescription sdp, String to, String cid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "offer");
            json.put("cid", cid);
            json.put("to", to);

            JSONObject msg = new JSONObject();
            msg.put("sdp", sdp.description);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * report device info
     */
    public void reportDeviceData(String cid, int role) {
        // Device, start and end reports are saved first and then sent through
        // sendAllDataBaseReport, so the new record is sent together with any older unacknowledged
        // ones and stays stored until its ack arrives.
        if (ReportDataManager.shouldReport()) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "device");
                json.put("cid", cid);
                JSONObject msg = new JSONObject();
                msg.put("role", role);
                msg.put("did", DeviceInfoManager.getUniqueId());
                msg.put("model", DeviceInfoManager.getModel());
                msg.put("os", DeviceInfoManager.getOS());
                // The sdk value is "android-" followed by Version.CODE.
                msg.put("sdk", "android-" + Version.CODE);
                msg.put("net", NetWorkManager.getNetWorkType(VideoContext.getInstance().getAndroidContext()));
                json.put("msg", msg);
                // The type string "device" is the key that handleAckMessage later rebuilds from
                // "deviceack" to delete the record.
                ReportDataManager.saveReportData(cid, json, "device");
                sendAllDataBaseReport();
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * report quality info.
     */
    public void reportQualityData(String cid, int role, QualityProtocolData qualityProtocolData) {
        // Unlike device, start and end reports, quality reports are not saved and are sent once
        // with no retry.
        if (ReportDataManager.shouldReport()) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "quality");
                json.put("cid", cid);
                JSONObject msg = new JSONObject();
                msg.put("role", role);
                msg.put("resolutionSent", qualityProtocolData.resolutionSent);
                msg.put("resolutionRecv", qualityProtocolData.resolutionRecv);
                msg.put("frameRateSent", qualityProtocolData.frameRateSent);
                msg.put("frameRateRecv", qualityProtocolData.frameRateRecv);
                msg.put("bitRateRecv", qualityProtocolData.bitRateRecv);
                msg.put("bitRateSent", qualityProtocolData.bitRateSent);
                msg.put("rtt", qualityProtocolData.rtt);
                msg.put("packetLossAudio", qualityProtocolData.packetLossAudio);
                msg.put("packetLossVideo", qualityProtocolData.packetLossVideo);
                msg.put("jitterAudio", qualityProtocolData.jitterAudio);
                msg.put("jitterVideo", qualityProtocolData.jitterVideo);
                msg.put("transferOut", qualityProtocolData.transferOut);
                msg.put("transferIn", qualityProtocolData.transferIn);
                json.put("msg", msg);
                sendText(json.toString());
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * report start info
     */
    public void reportStartInfo(String cid, int role, String errorMsg, StartProtocolData startProtocolData) {
        if (ReportDataManager.shouldReport()) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "start");
                json.put("cid", cid);
                JSONObject msg = new JSONObject();
                msg.put("role", role);
                // TextUtils.isEmpty is true for null or "", so either one means success: status 1
                // with the connection details; any other text gives status 2 with that text as
                // reason.
                if (TextUtils.isEmpty(errorMsg)) {
                    msg.put("status", 1);
                    msg.put("connTime", startProtocolData.connTime);
                    msg.put("pop", startProtocolData.pop);
                    msg.put("connType", startProtocolData.connType);
                    msg.put("presetResolution", startProtocolData.presetResolution);
                    msg.put("presetFrameRate", startProtocolData.presetFrameRate);
                } else {
                    msg.put("status", 2);
                    msg.put("reason", errorMsg);
                }
                json.put("msg", msg);
                ReportDataManager.saveReportData(cid, json, "start");
                sendAllDataBaseReport();
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * send all failed report data stored in database; data retried more than three times is deleted.
     */
    public synchronized void sendAllDataBaseReport() {
        // Each stored record gets one of three outcomes: sent, sent with its retry count raised,
        // or deleted.
        List<DatabaseReportInfo> databaseReportInfos = ReportDataManager.getAllFailedData();
        if (databaseReportInfos.size() > 0) {
            for (DatabaseReportInfo databaseReportInfo : databaseReportInfos) {
                // Example: a record with retryTime 3 is still sent; if it is older than 5 minutes
                // its count becomes 4, and the next call deletes it instead of sending it.
                if (databaseReportInfo.retryTime <= 3) {
                    long currentTime = System.currentTimeMillis();
                    // 5 * 60 * 1000 = 300000 ms; only records stored more than five minutes ago
                    // count as a retry, so repeated calls within that window do not raise the
                    // count.
                    if (currentTime - databaseReportInfo.time > 5 * 60 * 1000) {
                        ReportDataManager.updateCount(databaseReportInfo.cid, databaseReportInfo.type, databaseReportInfo.retryTime + 1);
                    }
                    // A record already waiting for the connack is not queued again.
                    if (!pendingMessages.contains(databaseReportInfo.jsonObject)) {
                        sendText(databaseReportInfo.jsonObject);
                    }
                } else {
                    // Records whose retry count is above 3 are dropped without a final send.
                    ReportDataManager.deleteReportData(databaseReportInfo.cid, databaseReportInfo.type);
                }
            }
        }
    }

    /**
     * send end msg
     */
    public void sendEndMsg(String cid, int role, EndProtocolData endProtocolData) {
        if (ReportDataManager.shouldReport()) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "end");
                json.put("cid", cid);
                JSONObject msg = new JSONObject();
                msg.put("role", role);
                msg.put("status", endProtocolData.status);
                msg.put("duration", endProtocolData.duration);
                msg.put("transferOut", endProtocolData.transferOut);
                msg.put("transferIn", endProtocolData.transferIn);
                json.put("msg", msg);
                // Saved under "end", the key that an "endack" reply deletes.
                ReportDataManager.saveReportData(cid, json, "end");
                sendAllDataBaseReport();
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Send Answer SDP to the other participant.
     */
    public void sendAnswerSdp(final SessionDescription sdp, String to, String cid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "answer");
            json.put("cid", cid);
            json.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("sdp", sdp.description);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Send Ice candidate to the other participant.
     */
    public void sendLocalIceCandidate(final IceCandidate candidate, String to, String cid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidate");
            json.put("cid", cid);
            json.put("to", to);
            JSONObject msg = new JSONObject();
            msg.put("sdpMLineIndex", candidate.sdpMLineIndex);
            msg.put("sdpMid", candidate.sdpMid);
            msg.put("sdp", candidate.sdp);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Send removed ICE candidates to the other participant.
     */
    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates,
                                              String to, String cid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "candidate-remove");
            json.put("cid", cid);
            json.put("to", to);
            // An empty candidates array gives an empty "candidates" list, which is still sent.
            JSONArray jsonArray = new JSONArray();
            // Each removed candidate is written under the keys "sdpMLineIndex", "sdpMid" and "sdp".
            for (final IceCandidate candidate : candidates) {
                JSONObject c = new JSONObject();
                c.put("sdpMLineIndex", candidate.sdpMLineIndex);
                c.put("sdpMid", candidate.sdpMid);
                c.put("sdp", candidate.sdp);
                jsonArray.put(c);
            }
            JSONObject msg = new JSONObject();
            msg.put("candidates", jsonArray);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Used for accept, busy, reject and bye, which carry only an empty msg object.
     */
    private void sendSignalMessage(String to, String cid, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("cid", cid);
            json.put("to", to);
            JSONObject msg = new JSONObject();
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Synchronized together with resendPendingMessages, sendAllDataBaseReport and
     * clearRestoreMessages, so queueing and flushing do not interleave.
     */
    private synchronized void sendText(String message) {
        // the connect message carries the token, keep it out of the log
        logger.debug("Sending text message : %s.", message.contains("\"token\"") ? "[connect message]" : message);
        // Any state other than CONNECTED queues the message, including NEW and CONNECTING; it is
        // only sent after the next connack.
        if (connectState != ConnectState.CONNECTED) {
            logger.error("Trying to send text message while connectState is " + connectState + ".");
            pendingMessages.add(message);
        } else {
            // Messages go straight to the socket only after onOpen has set CONNECTED.
            webSocket.sendTextMessage(message);
        }
    }

    /**
     * Send connect message with token and appId.
     */
    private void sendConnectMessage() {
        // Token and app id are read at send time, so each new connection uses the current values.
        String token = VideoContext.getInstance().getToken();
        String appId = VideoContext.getInstance().getAppId();
        JSONObject json = new JSONObject();
        try {
            json.put("type", "connect");
            JSONObject msg = new JSONObject();
            msg.put("token", token);
            msg.put("appId", appId);
            json.put("msg", msg);
            sendText(json.toString());
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    private final WebSocket.WebSocketConnectionObserver socketObserver = new WebSocket.WebSocketConnectionObserver() {
        /**
         * Callback when webSocket state changed to OPEN, "onopen" event is triggered.
         */
        @Override
        public void onOpen() {
            // Drops any reconnect task still waiting on the socket thread, so a delayed onClose
            // retry cannot start a second connection once this one is open.
            socketHandler.removeCallbacksAndMessages(null);
            // The state must be CONNECTED before sendConnectMessage runs, or sendText would queue
            // the connect message instead of sending it.
            connectState = ConnectState.CONNECTED;
            logger.debug("Websocket connected, onOpen event triggered.");
            sendConnectMessage();
            // startHeartbeat cancels any earlier timer, so only one heartbeat runs for each open
            // socket.
            startHeartbeat();
        }

        /**
         * Callback when webSocket is closed, schedules a reconnect attempt.
         */
        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver
                                    .WebSocketCloseNotification code, String reason) {
            logger.debug("Websocket onClose event triggered.");
            // Setting DISCONNECTED is what lets the posted retry and later tryConnect calls
            // proceed.
            connectState = ConnectState.DISCONNECTED;
            stopHeartbeat();
            // The retry waits 1000 ms and checks shouldReconnect and the state when it runs, not
            // when it is posted, so a disconnect() in between cancels it.
            socketHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shouldReconnect && connectState == ConnectState.DISCONNECTED) {
                        logger.info("onClose tryConnect invoked.");
                        reconnect();
                    }
                }
            }, 1000);
        }

        /**
         * Callback when webSocket receive a text message, a message is send from remote device
         */
        @Override
        public void onTextMessage(String payload) {
            logger.debug("Text message received : %s. ", payload);
            String type = null;
            JSONObject json = null;
            // Only text that starts with "{" after trimming is parsed; anything else is dropped
            // without logging an error.
            if (payload.trim().startsWith("{")) {
                try {
                    json = new JSONObject(payload);
                    // If parsing fails, type stays null and the message is ignored; a type not
                    // listed below is also ignored.
                    type = json.getString("type");
                } catch (JSONException e) {
                    logger.error("Error while parsing json. Text is : " + payload, e);
                }
                if (type != null) {
                    switch (type) {
                        case "connack":
                            handleConnackMessage(json);
                            break;
                        case "call":
                            handleCallMessage(json);
                            break;
                        case "accept":
                        case "reject":
                        case "busy":
                            handleResponseMessage(type, json);
                            break;
                        case "offer":
                        case "answer":
                            handleSdpMessage(type, json);
                            break;
                        case "candidate":
                            handleCandidateMessage(json);
                            break;
                        case "candidate-remove":
                            handleCandidateRemovalMessage(json);
                            break;
                        case "bye":
                            handleByeMessage(json);
                            break;
                        case "deviceack":
                        case "startack":
                        case "endack":
                            // All three ack types share one handler, which works out the report
                            // type from the ack name.
                            handleAckMessage(json);
                            break;
                    }
                }
            }
        }

        @Override
        public void onRawTextMessage(byte[] bytes) {
        }

        @Override
        public void onBinaryMessage(byte[] bytes) {
        }

    };

    /**
     * received connack message after sent the connect message.
     *
     * @param connack , the result contains code address iceServers.
     *                {"type":"connack","cid":"","from":"","to":"","msg":{"code":0,"url":"","iceServers":[{"url":"stun:stun.l.google.com:19302"},{"url":"stun:stun1.l.google.com:19302"},{"url":"stun.services.mozilla.com"},{"url":"turn:turnserver:3478","type":"turn"}]}}
     */
    private void handleConnackMessage(JSONObject connack) {
        // A missing "msg" or "code" throws, so neither the ICE servers nor the queued messages are
        // updated.
        try {
            JSONObject msg = connack.getJSONObject("msg");
            int code = msg.getInt("code");
            switch (code) {
                case 0: // connect success, if a new address is given switch to it and reconnect.
                    // With a redirect URL the client drops this socket and connects to the new
                    // address; the return skips the ICE update and the resend, so queued messages
                    // wait for the connack on the new server.
                    if (msg.has("url")) {
                        serverUrl = msg.getString("url");
                        webSocket.disconnect();
                        connectState = ConnectState.DISCONNECTED;
                        // tryConnect acts only while shouldReconnect is still true, which a prior
                        // disconnect() would have cleared.
                        tryConnect();
                        return;
                    }
                    break;
                case 1:// token invalid, stop reconnecting.
                    logger.debug("token invalided.");
                    shouldReconnect = false;
                    // No reconnect is attempted after this, but execution continues below to store
                    // the ICE servers and resend queued messages.
                    callingEvents.onTokenInvalid();
                    break;
                case 2:// token expired, stop reconnecting.
                    logger.debug("token expired.");
                    shouldReconnect = false;
                    callingEvents.onTokenExpired();
                    break;
            }

            // Every code other than 0 with a "url" reaches this point; without an "iceServers"
            // field the previous list is kept.
            if (msg.has("iceServers")) {
                iceServers = msg.getJSONArray("iceServers");
            }
            resendPendingMessages();
        } catch (JSONException e) {
            logger.error("", e);
        }
    }

    /**
     * Incoming calls are dropped when no CallingEvents listener is set.
     */
    private void handleCallMessage(JSONObject json) {
        if (callingEvents != null) {
            try {
                String from = json.getString("from");
                String cid = json.getString("cid");
                // "data" and "msg" are optional; a call without them still reaches onCalled with
                // null data and an empty ICE server list.
                String data = null;
                List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                if (json.has("msg")) {
                    JSONObject msg = json.getJSONObject("msg");
                    if (msg.has("data"))
                        data = msg.getString("data");
                    // TURN entries get these credentials; without a "turnCredential" object they
                    // stay empty strings.
                    String username = "";
                    String credential = "";
                    if (msg.has("turnCredential")) {
                        JSONObject turnCredentials = msg.getJSONObject("turnCredential");
                        username = turnCredentials.getString("username");
                        credential = turnCredentials.getString("credential");
                    }
                    if (msg.has("iceServers")) {
                        JSONArray jsonIceServers = msg.getJSONArray("iceServers");
                        for (int i = 0; i < jsonIceServers.length(); i++) {
                            JSONObject jsonIceServer = jsonIceServers.getJSONObject(i);
                            // Every entry must carry "url". A missing url throws, the error is
                            // logged and onCalled is not invoked for this call. An entry without
                            // "type" is not TURN.
                            String url = jsonIceServer.getString("url");
                            String type = jsonIceServer.optString("type");
                            if (type != null && type.equals("turn")) {
                                iceServers.add(new PeerConnection.IceServer(url, username, credential));
                            } else {
                                iceServers.add(new PeerConnection.IceServer(url));
                            }
                        }
                    }
                }

                callingEvents.onCalled(cid, from, data, iceServers);
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * 回复对方call消息
     *
     * @param type accept/busy/reject
     * @param json
     */
    private void handleResponseMessage(String type, JSONObject json) {
        // Builds the ICE list from the connack's servers, not from this message; without
        // "turnCredential" in msg the list passed on is empty.
        if (signalingEvents != null) {
            try {
                String cid = json.getString("cid");
                String from = json.getString("from");
                CallStatus callStatus = CallStatus.fromString(type);
                List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                if (json.has("msg")) {
                    JSONObject msg = json.getJSONObject("msg");
                    if (msg.has("turnCredential")) {
                        JSONObject turnCredentials = msg.getJSONObject("turnCredential");
                        for (int i = 0; i < this.iceServers.length(); i++) {
                            JSONObject jsonIceServer = this.iceServers.getJSONObject(i);
                            String url = jsonIceServer.getString("url");
                            String serverType = jsonIceServer.optString("type");
                            String username = "";
                            String credential = "";
                            // Only entries typed "turn" get the credentials; every other entry is
                            // built with empty username and credential.
                            if (serverType != null && serverType.equals("turn")) {
                                username = turnCredentials.getString("username");
                                credential = turnCredentials.getString("credential");
                            }
                            iceServers.add(new PeerConnection.IceServer(url, username, credential));
                        }
                    }
                }
                // Any JSON error above, in the message or in the stored ICE servers, skips
                // onResponse for this reply.
                signalingEvents.onResponse(callStatus, cid, from, iceServers);
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * handle the offer/answer sdp from remote peer.
     */
    private void handleSdpMessage(String type, JSONObject json) {
        // The sdp is read last, so a non-null sdp means cid and from were read as well.
        if (signalingEvents != null) {
            String cid = null;
            String from = null;
            String sdp = null;
            try {
                cid = json.getString("cid");
                from = json.getString("from");
                JSONObject msg = json.getJSONObject("msg");
                sdp = msg.getString("sdp");
            } catch (JSONException e) {
                logger.error("", e);
            }
            if (sdp != null) {
                // The message type "offer" or "answer" becomes the SDP type through its canonical
                // form.
                SessionDescription description = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), sdp);
                signalingEvents.onRemoteDescription(description, cid, from);
            }
        }
    }

    /**
     * handle the ice received remote peer.
     */
    private void handleCandidateMessage(JSONObject json) {
        // A candidate message without "msg" is dropped before anything is read.
        if (signalingEvents != null && json.has("msg")) {
            String cid = null;
            String from = null;
            IceCandidate candidate = null;
            try {
                cid = json.getString("cid");
                from = json.getString("from");
                JSONObject msg = json.getJSONObject("msg");
                // The candidate is built last, so a non-null candidate implies cid and from were
                // parsed too.
                candidate = new IceCandidate(msg.getString("sdpMid"),
                        msg.getInt("sdpMLineIndex"),
                        msg.getString("sdp"));
            } catch (JSONException e) {
                logger.error("", e);
            }
            if (candidate != null) {
                signalingEvents.onRemoteIceCandidate(candidate, cid, from);
            }
        }
    }

    /**
     * handle candidate-remove message from remote peer.
     */
    private void handleCandidateRemovalMessage(JSONObject json) {
        // One bad entry throws and drops the whole removal message; the listener never gets a
        // partial array.
        if (signalingEvents != null) {
            try {
                String cid = json.getString("cid");
                String from = json.getString("from");
                JSONArray candidateArray = json.getJSONObject("msg").getJSONArray("candidates");
                IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                // Array order is kept, so candidates[i] matches the i-th JSON entry.
                for (int i = 0; i < candidateArray.length(); ++i) {
                    JSONObject jsonCandidate = candidateArray.getJSONObject(i);
                    candidates[i] = new IceCandidate(jsonCandidate.getString("sdpMid"),
                            jsonCandidate.getInt("sdpMLineIndex"),
                            jsonCandidate.getString("sdp"));
                }
                signalingEvents.onRemoteIceCandidatesRemoved(candidates, cid, from);
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * handle the bye message from remote peer.
     */
    private void handleByeMessage(JSONObject json) {
        if (signalingEvents != null) {
            try {
                String cid = json.getString("cid");
                String from = json.getString("from");
                signalingEvents.onByeMessage(cid, from);
            } catch (JSONException e) {
                logger.error("", e);
            }
        }
    }

    /*heart beat implement*/

    /**
     * Start send heartbeat packet.
     */
    private void startHeartbeat() {
        // A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is made each time.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = new Timer();
        // A delay of 0 sends beat "0" at once, then one beat every HEARTBEAT_INTERVAL_MS.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.debug("Sending heartbeat message : %s.", heartbeatCount);
                // Beats are written to the socket directly and not through sendText, so they are
                // never queued.
                webSocket.sendTextMessage(String.valueOf(heartbeatCount));
                heartbeatCount++;
            }
        }, 0, HEARTBEAT_INTERVAL_MS);
    }

    /**
     * Stop send heartbeat packet.
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            // Set to null so that a later startHeartbeat call has no timer to cancel.
            heartbeatTimer = null;
        }
        heartbeatCount = 0;
    }

    /**
     * Resend the messages queued while the ws was not connected, then clear the queue.
     */
    private synchronized void resendPendingMessages() {
        for (String pendingMessage : pendingMessages) {
            try {
                // Each queued string is parsed again so that call messages can be patched.
                JSONObject jsonObject = new JSONObject(pendingMessage);
                if (jsonObject.has("type") &&
                        (jsonObject.getString("type").equalsIgnoreCase("call"))) {
                    JSONObject msg = jsonObject.getJSONObject("msg");
                    // Queued calls may have been built before connack supplied ICE servers, so the
                    // current list replaces the one stored in them.
                    msg.put("iceServers", iceServers);
                    jsonObject.put("msg", msg);
                }
                // sendText sends directly here because connack only arrives while the state is
                // CONNECTED.
                sendText(jsonObject.toString());
            } catch (JSONException e) {
                // A string that fails to parse is skipped; it is still removed when the queue is
                // cleared below.
                e.printStackTrace();
            }
        }
        // The queue is emptied after the loop, so each queued message is resent once per connack.
        clearRestoreMessages();
    }

    /**
     * clear offline message.
     */
    public synchronized void clearRestoreMessages() {
        // Public so callers can drop queued offline messages, for example before they would be
        // resent after the next connack.
        pendingMessages.clear();
    }

    /**
     * Acks deserve no listener callback; a successful one only removes the stored report.
     */
    private void handleAckMessage(JSONObject json) {
        try {
            String type = json.getString("type");
            String cid = json.getString("cid");
            if (json.has("msg")) {
                JSONObject msg = json.getJSONObject("msg");

                int code = msg.getInt("code");
                if (code == 0) {
                    // The report type is the part before "ack": "deviceack" gives "device",
                    // "startack" gives "start", "endack" gives "end", matching the keys used by
                    // saveReportData.
                    String dbType = type.substring(0, type.indexOf("ack"));
                    DatabaseReportInfo databaseReportInfo = ReportDataManager.getReportData(cid, dbType);
                    // An ack with no matching stored record changes nothing.
                    if (databaseReportInfo != null){
                        ReportDataManager.deleteReportData(cid, dbType);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Possible ws connect state.
     */
    private static enum ConnectState {
        /**
         * NEW lasts until the first open or close; CONNECTING is set only by reconnect, and
         * tryConnect only acts from DISCONNECTED.
         */
        NEW, CONNECTING, CONNECTED, DISCONNECTED
    }
}
