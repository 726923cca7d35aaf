/*
 * Holds one shared error instance per failure code for the SDK to hand to callers: token invalid,
 * token expired, config not retrievable and conversation connect failed.
 */
package com.telteria.video.base.core;

import com.telteria.video.base.TelteriaVideoError;

/**
 * The SDK's errors. 41004 (SDP failure) and 41007 (timeout) are raised where they occur.
 */
public class TelteriaVideoErrors {
    public static final TelteriaVideoError TOKEN_INVALID = new TelteriaVideoError(41001, "Token invalid.");
    public static final TelteriaVideoError TOKEN_EXPIRED = new TelteriaVideoError(41002, "Token expired.");
    public static final TelteriaVideoError COULD_NOT_GET_CONFIG = new TelteriaVideoError(41003, "Could not get client config.");
    public static final TelteriaVideoError CONVERSATION_CONNECT_FAILED = new TelteriaVideoError(41005, "Conversation connect failed.");
}
