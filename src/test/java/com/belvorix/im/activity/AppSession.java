package com.belvorix.im.activity;

import android.app.Application;
import android.provider.Settings;

import com.belvorix.im.api.UserApi;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.telteria.video.StandIn;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app tests' side of a run: a device logged in through WelcomeActivity, and the GET requests
 * the screens send through OkHttpUtils from then on.
 */
class AppSession {
    private static final List<HttpUrl> sent = new CopyOnWriteArrayList<>();

    /** Starts the stand-in server and logs this device in as the launcher screen does. */
    static void login(String deviceId) throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        String before = token();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandIn.until(() -> !Objects.equals(before, token()));
        Method client = OkHttpUtils.class.getDeclaredMethod("getClient");
        client.setAccessible(true);
        List<Interceptor> interceptors = ((OkHttpClient) client.invoke(null)).interceptors();
        interceptors.clear();
        sent.clear();
        interceptors.add(chain -> {
            sent.add(chain.request().httpUrl());
            return chain.proceed(chain.request());
        });
    }

    static String token() {
        return UserApi.getAccessToken(RuntimeEnvironment.getApplication());
    }

    /** The last GET request sent to this path of the game API, or null. */
    static HttpUrl lastSent(String path) {
        HttpUrl last = null;
        for (HttpUrl url : sent) {
            if (url.encodedPath().equals("/" + path)) {
                last = url;
            }
        }
        return last;
    }
}
