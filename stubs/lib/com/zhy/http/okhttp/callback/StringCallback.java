// Stand-in for the OkHttpUtils library: a callback that gets the answer's body as text.
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class StringCallback extends Callback<String> {
    @Override
    public String parseNetworkResponse(Response response) throws IOException {
        return response.body().string();
    }
}
