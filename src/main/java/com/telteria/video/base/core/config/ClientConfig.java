package com.telteria.video.base.core.config;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * The config server's answer: a code (0 ok, 1 token invalid, 2 token expired) and the ICE servers.
 */
public class ClientConfig {
    private final int code;
    private final List<PeerConnection.IceServer> iceServers;

    public ClientConfig(int code, List<PeerConnection.IceServer> iceServers) {
        this.code = code;
        this.iceServers = iceServers;
    }

    public int getCode() {
        return code;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
