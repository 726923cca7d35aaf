/*
 * Sets up process-wide SDK state and passes token changes on. The static initialize() stores the
 * application context, app id and token in VideoContext, registers the network monitor's receiver
 * and configures call audio without touching the singleton. The eager singleton returned by
 * getInstance() keeps the token listeners that setToken() notifies after writing the new token
 * into VideoContext.
 */
package com.telteria.video.base;

import android.content.Context;
import android.media.AudioManager;

import com.telteria.video.base.core.NetworkMonitor;
import com.telteria.video.base.core.VideoContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于初始化设置
 */

public class TelteriaVideoInitializer {
    private static TelteriaVideoInitializer instance = new TelteriaVideoInitializer();
    /**
     * A plain ArrayList keeps duplicates, so a listener added twice is notified twice and each
     * remove() call drops one occurrence.
     */
    private List<TokenListener> tokenListeners = new ArrayList<>();

    private TelteriaVideoInitializer() {
    }

    /**
     * 初始化视频SDK所需的必要信息
     *
     * @param context  上下文，用于访问设备
     * @param videoAppId 视频应用 ID
     * @param token 鉴权口令
     */
    public static void initialize(Context context, String videoAppId, String token) {
        VideoContext videoContext = VideoContext.getInstance();

        // Only the application context is kept, which outlives any activity passed in.
        Context appContext = context.getApplicationContext();
        videoContext.setAndroidContext(appContext);
        videoContext.setAppId(videoAppId);
        videoContext.setToken(token);

        NetworkMonitor
                .init(appContext)
                .registerReceiver();
        configureAudio(appContext);
    }

    /**
     * 获取引用
     */
    public static TelteriaVideoInitializer getInstance() {
        return instance;
    }


    public void setToken(String token) {
        // VideoContext is updated before any listener runs, so a listener reading the token there
        // sees the new value; listeners are called in the order they were added, on the caller's
        // thread.
        VideoContext.getInstance().setToken(token);
        for (TokenListener tokenListener : tokenListeners) {
            tokenListener.onTokenChanged(token);
        }
    }

    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    public void removeTokenListener(TokenListener listener) {
        tokenListeners.remove(listener);
    }

    /**
     * Acts only when the speakerphone is off. It switches to in-communication mode, enables the
     * speaker and sets voice-call volume to its maximum. Failures are printed and ignored so
     * initialization still completes.
     */
    private static void configureAudio(Context context) {
        try {
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            if (audioManager != null) {
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public interface TokenListener {
        void onTokenChanged(String newToken);
    }
}
