/*
 * Stand-in for the WebRTC native media engine (org.webrtc, SessionDescription), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
