/*
 * Stand-in for the WebRTC native media engine (org.webrtc, RtpReceiver), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * Only a parameter type here: the stand-in reports no tracks one by one.
 */
package org.webrtc;

public class RtpReceiver {
}
