// Stand-in for the OkHttpUtils library (com.zhy.http.okhttp): a small working replacement that
// hands the requests on to okhttp 2.7.5 and calls back on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    static OkHttpClient getClient() {
        return client;
    }

    static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
