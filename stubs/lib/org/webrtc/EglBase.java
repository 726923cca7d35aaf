/*
 * Stand-in for the WebRTC native media engine (org.webrtc, EglBase), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * No GL here: the context is only handed from EglBaseProvider to the renderers.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
