/*
 * Keeps one eagerly created instance whose fields are set and read through plain accessors;
 * nothing is validated, and the numeric settings read 0 until set.
 */
package com.telteria.video.base.core;

import android.content.Context;

/**
 * Process-wide settings of the SDK: set by TelteriaVideoInitializer and LocalStream, read by the
 * signaling, report and config code.
 */
public class VideoContext {
    private static final VideoContext instance = new VideoContext();

    /**
     * Must be set before DeviceInfoManager.getUniqueId, which reads preferences through it.
     */
    private Context androidContext;
    private String appId;
    /**
     * Volatile, so a token set on one thread is seen by the config request thread that reads it.
     */
    private volatile String token;
    /**
     * Frame rate is in frames per second; width and height are in pixels.
     */
    private int frameRate;
    private int width;
    private int height;

    private VideoContext() {
    }

    public static VideoContext getInstance() {
        return instance;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public void setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
