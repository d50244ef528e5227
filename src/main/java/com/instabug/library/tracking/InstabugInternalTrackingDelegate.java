/*
 * Records the activity that most recently resumed so other code can read it through
 * getCurrentActivity. The singleton gets no callbacks until init registers it with the
 * Application. Only resume and pause change the tracked activity; every other callback is empty.
 */
package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Tracks the app's resumed activity, over which the floating button is shown.
 */
public class InstabugInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {

    private static final InstabugInternalTrackingDelegate INSTANCE = new InstabugInternalTrackingDelegate();

    /**
     * Volatile because lifecycle callbacks write it on the main thread, while readers on other
     * threads must see the latest value.
     */
    @Nullable
    private volatile Activity currentActivity;

    public static InstabugInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // It clears only when the paused activity is the tracked one, so a pause from an older
        // activity that arrives after a newer one resumed does not drop the newer one; with
        // nothing tracked, getCurrentActivity returns null.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
