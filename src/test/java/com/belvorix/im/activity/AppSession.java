package com.belvorix.im.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.belvorix.base.http.AsynNetUtils;
import com.belvorix.im.api.UserApi;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.telteria.video.StandIn;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app tests' side of a run: a device logged in through WelcomeActivity, and the requests the
 * screens send through OkHttpUtils and AsynNetUtils from then on.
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
        sent.clear();
        for (OkHttpClient client : clients()) {
            client.interceptors().clear();
            client.interceptors().add(chain -> {
                sent.add(chain.request().httpUrl());
                return chain.proceed(chain.request());
            });
        }
    }

    /** A proxy on the way (a network's login page, say) answers the next request to this path with a web page. */
    static void proxyPage(String path) throws Exception {
        AtomicBoolean used = new AtomicBoolean();
        for (OkHttpClient client : clients()) {
            client.interceptors().add(chain -> !chain.request().httpUrl().encodedPath().equals("/" + path) || used.getAndSet(true)
                    ? chain.proceed(chain.request())
                    : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                            .body(ResponseBody.create(MediaType.parse("text/html"), "<html><body>请登录网络</body></html>")).build());
        }
    }

    /** Runs the main looper until every request sent has been answered and its answer handled. */
    static void answered() throws Exception {
        List<OkHttpClient> clients = clients();
        StandIn.until(() -> clients.stream().allMatch(c -> c.getDispatcher().getRunningCallCount() == 0)
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static List<OkHttpClient> clients() throws Exception {
        Method okHttpUtils = OkHttpUtils.class.getDeclaredMethod("getClient");
        okHttpUtils.setAccessible(true);
        Field asynNetUtils = AsynNetUtils.class.getDeclaredField("client");
        asynNetUtils.setAccessible(true);
        return List.of((OkHttpClient) okHttpUtils.invoke(null), (OkHttpClient) asynNetUtils.get(null));
    }

    static String token() {
        return UserApi.getAccessToken(RuntimeEnvironment.getApplication());
    }

    /** The last request sent to this path of the game API, or null. */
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
