package com.zalvovan;

import android.app.Activity;
import android.content.Intent;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IPlugin;

/**
 * Public platform session. The launcher activity creates it, forwards its lifecycle to it and signs the
 * device in with it.
 */
public class Session {
    /**
     * Null until createSession succeeds with a non-null activity, so getInstance returns null
     * before that.
     */
    private static Session instance;

    public interface SignInListener {
        void onSignIn(Result result);
    }

    /**
     * Registers the activity and its application with ActivityManager, tells the SDK's plug-ins that the
     * session is created and loads the server's settings for the current zone and language; once they are
     * loaded the plug-ins are initialized. False when there is no activity.
     */
    public static boolean createSession(Activity activity) {
        Log.APICalled("Session.createSession", String.valueOf(activity));
        // A null activity returns before anything is registered or any plug-in is told.
        if (activity == null) {
            return false;
        }
        // The activity is registered again on every call, so the latest activity always replaces
        // the earlier one.
        ActivityManager.getInstance().setActivity(activity);
        // Repeated calls keep the same Session, but they notify the plug-ins and reload the
        // settings again each time.
        if (instance == null) {
            instance = new Session();
        }
        // Plug-ins hear onCreatedSession before the settings load starts; onInitializedSession
        // comes later and only on success.
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onCreatedSession();
        }
        // A failed load is only logged; nothing else is told, and the plug-ins are never
        // initialized.
        SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
            @Override
            public void onInit(Result result) {
                Log.APICallback("Session.createSession", result.toString());
                if (result.isSuccess()) {
                    for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
                        plugin.onInitializedSession();
                    }
                }
            }
        });
        // True means the load has started, not that it has finished.
        return true;
    }

    public static Session getInstance() {
        return instance;
    }

    /**
     * The plug-ins hear of a successful sign-in before the listener.
     */
    public void signIn(final SignInListener listener) {
        Log.APICalled("Session.signIn", null);
        SessionImpl.getInstance().signIn(new SignInListener() {
            @Override
            public void onSignIn(Result result) {
                // On failure the plug-ins are skipped, but the listener below still gets the
                // result.
                if (result.isSuccess()) {
                    for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
                        plugin.onSignedSession();
                    }
                }
                // Always called, so listener must not be null.
                listener.onSignIn(result);
            }
        });
    }

    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }

    public String getGameToken() {
        return SessionImpl.getInstance().getGameToken();
    }

    public String getCountryCode() {
        return SessionImpl.getInstance().getCountryCode();
    }

    // The activity's lifecycle, for the SDK's plugins.

    public void onResume() {
        Log.APICalled("Session.onResume", null);
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onResume();
        }
    }

    public void onPause() {
        Log.APICalled("Session.onPause", null);
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onPause();
        }
    }

    public void onDestroy() {
        Log.APICalled("Session.onDestroy", null);
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onDestroy();
        }
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.APICalled("Session.onConfigurationChanged", String.valueOf(newConfig));
        for (IPlugin plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onConfigurationChanged(newConfig);
        }
    }

    public void onNewIntent(Intent intent) {
        // Only logged; the intent is not passed to the plug-ins.
        Log.APICalled("Session.onNewIntent", String.valueOf(intent));
    }
}
