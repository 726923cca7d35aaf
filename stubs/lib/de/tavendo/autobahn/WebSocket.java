/*
 * Stand-in for the Autobahn Android WebSocket client (de.tavendo.autobahn, WebSocket), which no
 * registry serves: a small working replacement that hands on to Java-WebSocket.
 */
package de.tavendo.autobahn;

public interface WebSocket {

    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(java.net.URI uri, WebSocketConnectionObserver observer) throws WebSocketException;

    void disconnect();

    void sendTextMessage(String payload);
}
