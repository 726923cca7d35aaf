package com.telteria.video.base.util.logging;

/**
 * Receives the SDK's log messages.
 */
public interface Logger {

    /**
     * Declared from finest to coarsest; LogWrapper compares the ordinals.
     */
    enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    void onLogMessage(Level level, String component, String message, long timestamp);

    Level getLogLevel();
}
