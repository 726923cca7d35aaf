/*
 * Stand-in for the Autobahn Android WebSocket client (de.tavendo.autobahn, WebSocketConnection),
 * which no registry serves: a small working replacement that hands on to Java-WebSocket. The
 * observer is called on Java-WebSocket's connection thread.
 */
package de.tavendo.autobahn;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
    private WebSocketClient client;

    @Override
    public void connect(URI uri, final WebSocketConnectionObserver observer) throws WebSocketException {
        if (client != null) {
            throw new WebSocketException("Already connected.");
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("Unsupported scheme: " + uri.getScheme());
        }
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                observer.onOpen();
            }

            @Override
            public void onMessage(String message) {
                observer.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                observer.onBinaryMessage(payload);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                observer.onClose(code == CloseFrame.NORMAL ? WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL
                        : code == CloseFrame.NEVER_CONNECTED ? WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT
                        : WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST, reason);
            }

            @Override
            public void onError(Exception ex) {
                // Java-WebSocket closes the connection after an error, and onClose tells the observer.
                ex.printStackTrace();
            }
        };
        client.connect();
    }

    @Override
    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Dropped while the connection is not open.
     */
    @Override
    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen()) {
            client.send(payload);
        }
    }
}
