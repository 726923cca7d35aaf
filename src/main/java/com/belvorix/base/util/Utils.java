package com.belvorix.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

public class Utils {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The status bar height in pixels from the system's status_bar_height dimension, or 0 when
     * the system has none.
     */
    public static int getStatusBarHeight_v2(Resources res) {
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The manifest's versionName, or "" when it can't be read. */
    public static String getLocalAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Rounded to the nearest pixel: 35dp at density 3 gives 105. */
    public static int dipToPixels(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
