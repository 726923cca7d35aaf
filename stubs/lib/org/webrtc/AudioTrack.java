/*
 * Stand-in for the WebRTC native media engine (org.webrtc, AudioTrack), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * No sound is captured or played.
 */
package org.webrtc;

public class AudioTrack {
    private final String id;

    AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
