/*
 * Maps the remote side's answer to a call onto the four possible outcomes.
 */
package com.telteria.video.call;

public enum CallStatus {
    ACCEPTED,
    REJECTED,
    BUSY,
    TIMEOUT;


    /**
     * Matching is exact and case-sensitive; any other text throws IllegalArgumentException.
     */
    public static CallStatus fromString(String text) {
        switch (text) {
            case "accept":
                return ACCEPTED;
            case "reject":
                return REJECTED;
            case "busy":
                return BUSY;
            case "timeout":
                return TIMEOUT;
            default:
                throw new IllegalArgumentException("No CallStatus with text " + text + " found.");
        }
    }

}
