// Stand-in for the OkHttpUtils library: a built GET request, run by okhttp 2.7.5 off the main
// thread; the callback runs on the main thread.
package com.zhy.http.okhttp;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;

public class RequestCall {
    private final String url;
    private final Map<String, String> params;

    RequestCall(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Only the request is sent here, with no cancel and no per-call read, write or connect
     * timeout, which the library's RequestCall offers.
     */
    public <T> void execute(final Callback<T> callback) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            OkHttpUtils.runOnMain(() -> callback.onError(null, new IOException("bad url: " + url)));
            return;
        }
        HttpUrl.Builder b = parsed.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.addQueryParameter(e.getKey(), e.getValue());
        }
        final Request request = new Request.Builder().url(b.build()).get().build();
        OkHttpUtils.getClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request req, IOException e) {
                OkHttpUtils.runOnMain(() -> callback.onError(req, e));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response);
                    OkHttpUtils.runOnMain(() -> callback.onResponse(result));
                } catch (Exception e) {
                    OkHttpUtils.runOnMain(() -> callback.onError(request, e));
                }
            }
        });
    }
}
