package com.zalvovan.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the application context and the activity in front, for SDK code that has no context of its own.
 * Session.createSession registers the first activity; the activity lifecycle callbacks keep it current.
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityManager instance = new ActivityManager();

    private Context applicationContext;
    private Activity activity;
    private Application registeredApplication;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        // Only the application context is kept here, so no activity is held through it.
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Makes the activity the current one and follows the activities of its application from now on.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        setApplicationContext(activity);
        // The activity must not be null. Callbacks are registered once per application, and a new
        // application moves them over.
        Application application = activity.getApplication();
        if (registeredApplication != application) {
            if (registeredApplication != null) {
                registeredApplication.unregisterActivityLifecycleCallbacks(this);
            }
            application.registerActivityLifecycleCallbacks(this);
            registeredApplication = application;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created and resumed activities become current; started, paused and stopped ones change
        // nothing.
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The activity is cleared only when the current one is destroyed. getActivity then returns
        // null until another activity is created or resumed.
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
