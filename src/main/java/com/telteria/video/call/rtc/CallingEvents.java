package com.telteria.video.call.rtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * 事件回调
 */

public interface CallingEvents {

    // 被呼叫时回调
    void onCalled(String callId, String userId, String token,
                  List<PeerConnection.IceServer> iceServerList);

    // token过期
    void onTokenExpired();

    // token非法
    void onTokenInvalid();

}
