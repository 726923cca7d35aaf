/*
 * Static fields hold the application context, the IM manager and the WeChat API for the whole
 * process. Setters store them and getters hand them out, so any read before its setter has run
 * gets null.
 */
package com.belvorix;

import android.content.Context;

import com.tencent.imsdk.TIMManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Process-wide holders set by MyApplication.onCreate: the application context, the IM manager and
 * the WeChat API.
 */
public class DemoCache {
    private static Context context;
    private static TIMManager timManager;
    private static IWXAPI wxapi;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so a passed activity isn't
        // held by this static field; a null argument throws here.
        DemoCache.context = context.getApplicationContext();
    }

    public static TIMManager getTimManager() {
        return timManager;
    }

    public static void setTimManager(TIMManager timManager) {
        DemoCache.timManager = timManager;
    }

    public static void setWxapi(IWXAPI wxapi) {
        DemoCache.wxapi = wxapi;
    }
}
