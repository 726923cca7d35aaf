package com.telteria.video.call.platform;

import android.content.Context;

import com.telteria.video.base.core.NetworkMonitor;

/**
 * The current network type for the device report: none, wifi, ethernet, 2g, 3g, 4g or unknown.
 */
public class NetWorkManager {
    public static String getNetWorkType(Context context) {
        return NetworkMonitor.getConnectionType(context).name().substring("CONNECTION_".length()).toLowerCase();
    }
}
