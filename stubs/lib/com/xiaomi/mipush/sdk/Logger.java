// Stand-in for Xiaomi's push service client: where the push client's log goes. The plain
// stand-in keeps the logger it is given.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }
}
