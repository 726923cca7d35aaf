/*
 * Filters SDK log messages by level and component and forwards the rest to android.util.Log at the
 * matching priority, with the component as the tag; the timestamp is not used.
 */
package com.telteria.video.base.util.logging;

import android.util.Log;

import java.util.List;

/**
 * Writes messages at or above its level to android.util.Log, tagged with the component. A non-null
 * component list lets only those components through.
 */
public class TelteriaLogger implements Logger {
    private final Level logLevel;
    private final List<String> components;

    public TelteriaLogger(Level logLevel, List<String> components) {
        this.logLevel = logLevel;
        this.components = components;
    }

    @Override
    public void onLogMessage(Level level, String component, String message, long timestamp) {
        // Levels compare by ordinal: with WARN set, INFO (1) is below WARN (2) and dropped, while
        // ERROR passes. An empty component list drops every message.
        if (level.ordinal() < logLevel.ordinal()
                || (components != null && !components.contains(component))) {
            return;
        }
        switch (level) {
            case DEBUG:
                Log.d(component, message);
                break;
            case INFO:
                Log.i(component, message);
                break;
            case WARN:
                Log.w(component, message);
                break;
            case ERROR:
                Log.e(component, message);
                break;
        }
    }

    @Override
    public Level getLogLevel() {
        return logLevel;
    }
}
