package com.belvorix.im.entity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's resumed and paused activities: the app is in the foreground while more have
 * been resumed than paused.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int resumed;
    private int paused;

    public boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
