package com.zalvovan.plugin;

import android.content.Intent;

/**
 * Life cycle of an SDK plug-in (talk, profile, web view): the session tells each plug-in when it is
 * created, initialized, signed in or updated, and hands on the activity's events.
 */
public interface IPlugin {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    /**
     * Reasons 3 and 4 ask the plug-in to initialize again.
     */
    void onUpdatedSession(int reason);

    /**
     * The activity callbacks below take the same arguments as those of android.app.Activity.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Named in full so it can't be taken for the SDK's own com.zalvovan.Configuration.
     */
    void onConfigurationChanged(android.content.res.Configuration newConfig);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
