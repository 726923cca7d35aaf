package com.telteria.video.base.core.peerconnection;

import org.webrtc.PeerConnectionFactory;

/**
 * The one factory that builds the local stream's tracks and every peer connection.
 */
public class PeerConnectionFactoryHolder {
    private static PeerConnectionFactory factory;

    public static synchronized PeerConnectionFactory getPeerConnectionFactory() {
        if (factory == null) {
            factory = new PeerConnectionFactory();
        }
        return factory;
    }
}
