package com.belvorix.base.util.log;

import android.util.Log;

public class LogUtil {

    /** Log.i that also takes a null message (logged as "null"). */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
