package com.telteria.video.call.rtc;

import com.telteria.video.call.CallStatus;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * SignalingEvents
 */
public interface SignalingEvents {

    /**
     * description接收完毕
     */
    void onRemoteDescription(final SessionDescription sdp, final String cid, final String from);

    /**
     * 接收到ice
     */
    void onRemoteIceCandidate(final IceCandidate candidate, final String cid, final String from);

    /**
     * 移除ice
     */
    void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates, final String cid, final String from);


    /**
     * 远端已经挂断
     */
    void onByeMessage(String cid, String peerUid);

    /**
     * 回复对方的call请求
     *
     * @param answer    busy/accept/reject
     * @param cid       sessionId
     * @param peerUid   对方uid
     * @param iceServer iceServers
     */
    void onResponse(CallStatus answer, String cid, String peerUid, List<PeerConnection.IceServer> iceServer);

}
