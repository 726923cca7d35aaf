/*
 * Supplies the device report's id, model and OS strings; getUniqueId needs VideoContext's Android
 * context to be set before it is called.
 */
package com.telteria.video.call.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telteria.video.base.core.VideoContext;

import java.util.UUID;

/**
 * Describes this device for the device report.
 */
public class DeviceInfoManager {
    private static final String PREFS = "telteria_device";
    private static final String KEY_ID = "unique_id";

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getUniqueId() {
        SharedPreferences preferences = VideoContext.getInstance().getAndroidContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        // The method is synchronized, so two first calls cannot each create and store a different
        // id. apply updates the in-memory preferences at once, so the next read sees the id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
