/*
 * Stand-in for the Autobahn Android WebSocket client (de.tavendo.autobahn, WebSocketException), which
 * no registry serves: a small working replacement that hands on to Java-WebSocket.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
