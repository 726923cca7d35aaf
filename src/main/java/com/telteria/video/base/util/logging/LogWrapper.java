/*
 * Formats library log messages and forwards them to a Logger, tagged with this wrapper's component
 * and the current time in milliseconds. Each message gets an optional prefix, printf-style
 * arguments (debug only) and, where a throwable is given, its stack trace on the following lines.
 * Debug output is checked against the logger's level first; error, warn and info are forwarded as
 * they are, so any filtering of those is up to the Logger.
 */
package com.telteria.video.base.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log Wrapper for the Logger provided by the Telteria video. This standardizes
 * log messages for the internals of the library.
 */
public class LogWrapper {

    private static final String DEFAULT_PREFIX = "orangeline";

    private final Logger logger;
    private final String component;
    private final String prefix;

    public LogWrapper(Logger logger, String component) {
        // Uses DEFAULT_PREFIX, so messages come out as that prefix, " - ", then the text.
        this(logger, component, DEFAULT_PREFIX);
    }

    public LogWrapper(Logger logger, String component, String prefix) {
        this.logger = logger;
        this.component = component;
        this.prefix = prefix;
    }

    /**
     * Captures the full printStackTrace output, including causes, as one string.
     */
    private static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public void error(String message) {
        logger.onLogMessage(Logger.Level.ERROR, component, formatMessage(message), getCurrentTime());
    }

    /**
     * Unlike warn, t is dereferenced without a null check, so callers pass a non-null throwable.
     */
    public void error(String message, Throwable t) {
        String toLog = formatMessage(message) + "\n" + stackTraceToString(t);
        logger.onLogMessage(Logger.Level.ERROR, component, toLog, getCurrentTime());
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable t) {
        String toLog = formatMessage(message);
        if (t != null) {
            toLog += "\n" + stackTraceToString(t);
        }
        logger.onLogMessage(Logger.Level.WARN, component, toLog, getCurrentTime());
    }

    public void info(String message) {
        String toLog = formatMessage(message);
        logger.onLogMessage(Logger.Level.INFO, component, toLog, getCurrentTime());
    }

    public void debug(String message, Object... args) {
        debug(message, null, args);
    }

    /**
     * The message is only formatted when debug is enabled, so callers pay for String.format only
     * when the output is used.
     */
    public void debug(String message, Throwable t, Object... args) {
        if (logsDebug()) {
            String toLog = formatMessage(message, args);
            if (t != null) {
                toLog += "\n" + stackTraceToString(t);
            }
            logger.onLogMessage(Logger.Level.DEBUG, component, toLog, getCurrentTime());
        }
    }

    /**
     * Compares enum ordinals, so it relies on the declaration order of Logger.Level; levels
     * declared at or before DEBUG enable debug output.
     */
    public boolean logsDebug() {
        return logger.getLogLevel().ordinal() <= Logger.Level.DEBUG.ordinal();
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * With no args the message is used as given, so a literal '%' is not parsed; a null prefix
     * returns the bare message. Example: prefix "orangeline", message "x" gives "orangeline - x".
     */
    private String formatMessage(String message, Object... args) {
        if (args.length > 0) {
            message = String.format(message, args);
        }
        return (prefix != null) ? prefix + " - " + message : message;
    }

}
