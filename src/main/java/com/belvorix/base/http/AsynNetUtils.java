/*
 * Builds a form body from the map and sends it with one shared OkHttp client. enqueue answers on
 * OkHttp's own worker thread, so on success the body is read there and posted to the main looper
 * before the Callback is called.
 */
package com.belvorix.base.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Form POSTs run off the main thread. The answer's body comes back on the main thread; a request
 * that fails, or gets no 2xx answer, is logged and calls nothing back.
 */
public class AsynNetUtils {
    private static final String TAG = "AsynNetUtils";
    /**
     * One client for every call, so all posts share its connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface Callback {
        void onResponse(String response);
    }

    public static void post(String url, Map<String, String> params, final Callback callback) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is sent as an empty field: {a=null} is sent as "a=".
            form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "POST " + request.urlString() + " failed", e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "POST " + response.request().urlString() + ": HTTP " + response.code());
                    return;
                }
                // The whole body is read into a String here, on the worker thread, so only
                // finished text crosses to the main thread.
                final String body = response.body().string();
                // A Handler on the main looper runs the callback, so the callback's code may touch
                // views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(body);
                    }
                });
            }
        });
    }
}
