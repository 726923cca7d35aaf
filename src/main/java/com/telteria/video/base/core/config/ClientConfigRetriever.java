/*
 * Fetches the client config over HTTP on a fresh thread for each call. request builds the URL from
 * VideoContext's app id and token and reads the body as UTF-8, parse turns the JSON into a
 * ClientConfig, and the callback receives that config or null. Any exception along the way,
 * whether network, HTTP or JSON, is logged and becomes the null result, so the callback runs
 * exactly once per call.
 */
package com.telteria.video.base.core.config;

import com.telteria.video.base.core.VideoContext;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Asks the config server for the client config with the app id and token, off the caller's
 * thread. The address is the system property telteria.config.url.
 */
public class ClientConfigRetriever {
    private static final LogWrapper LOG = LogUtil.getLogWrapper(ClientConfigRetriever.class.getSimpleName());
    private static final ClientConfigRetriever instance = new ClientConfigRetriever();

    public interface ClientConfigCallBack {
        /**
         * Called on a background thread; clientConfig is null when the server could not be asked.
         */
        void onClientConfig(ClientConfig clientConfig);
    }

    private ClientConfigRetriever() {
    }

    public static ClientConfigRetriever getInstance() {
        return instance;
    }

    public void retrieveClientConfig(final ClientConfigCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientConfig config = null;
                try {
                    config = parse(request());
                } catch (Exception e) {
                    LOG.error("Retrieve client config failed.", e);
                }
                callBack.onClientConfig(config);
            }
        }, "client-config").start();
    }

    private String request() throws Exception {
        VideoContext videoContext = VideoContext.getInstance();
        // URLEncoder.encode throws on a null app id or token, which ends as a null config, so both
        // must be set in VideoContext first.
        String address = System.getProperty("telteria.config.url", "https://rtc.example:2500/rtc/config")
                + "?appId=" + URLEncoder.encode(videoContext.getAppId(), "UTF-8")
                + "&token=" + URLEncoder.encode(videoContext.getToken(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each give up after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getInputStream throws for HTTP error statuses, so an error answer also yields null; the
        // connection is closed whether reading succeeds or fails.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static ClientConfig parse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // A missing iceServers array gives an empty list; an entry without url, or a body without
        // code, throws.
        JSONArray servers = json.optJSONArray("iceServers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // An absent username or credential becomes an empty string.
            iceServers.add(new PeerConnection.IceServer(server.getString("url"),
                    server.optString("username"), server.optString("credential")));
        }
        return new ClientConfig(json.getInt("code"), iceServers);
    }
}
