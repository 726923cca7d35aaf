/*
 * Stand-in for the WebRTC native media engine (org.webrtc, DataChannel), which can't run here: a
 * plain stand-in with only the members the SDK calls.
 * Only a parameter type here: the stand-in opens no data channels.
 */
package org.webrtc;

public class DataChannel {
}
