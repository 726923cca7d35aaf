package com.telteria.video.base.util;

import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.base.util.logging.Logger;
import com.telteria.video.base.util.logging.TelteriaLogger;

import java.util.List;

/**
 * Holds the process-wide log level and component filter that every LogWrapper built by
 * getLogWrapper starts with.
 */
public class LogUtil {

    public static Logger logger;
    public static Logger.Level logLevel = Logger.Level.DEBUG;
    public static List<String> components;

    /**
     * Sets the default log level as seen by the Telteria video. This can be used to
     * adapt the global log level used by all Telteria video instances.
     *
     */
    public static void setLogLevel(Logger.Level logLevel) {
        LogUtil.logLevel = logLevel;
    }

    public static void setComponents(List<String> components) {
        LogUtil.components = components;
    }

    /**
     * Each call captures the current logLevel and components, so later setLogLevel or
     * setComponents calls do not affect wrappers already created, such as static LOG fields.
     */
    public static LogWrapper getLogWrapper(String component) {
        return new LogWrapper(new TelteriaLogger(logLevel, components), component);
    }

}
