/*
 * Picks one intent from three fallbacks, starts it, and then always runs the callback.
 */
package com.zalvovan.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.analytics.ReferralReceiver;

/**
 * Opens another game from a web page: starts it when it is installed, else its store page, else its
 * game-info page.
 */
public class DialogUtility {
    private static final String TAG = "com.zalvovan.util.DialogUtility";

    public static void showRunorInstallGame(Context context, String gameInfoUrl, String packageName, int adKey, Runnable onDone) {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            String storeUrl = "market://details?id=" + packageName;
            // An adKey of 0 gives the plain store URL; any other value gives a referral URL.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adKey == 0 ? storeUrl : ReferralReceiver.makeReferralUrl(storeUrl, adKey)));
            // The game-info page is used only when nothing handles the store link and a page URL
            // is given; otherwise the store intent is kept.
            if (intent.resolveActivity(context.getPackageManager()) == null && !TextUtils.isEmpty(gameInfoUrl)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameInfoUrl));
            }
        }
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "showRunorInstallGame " + e);
        }
        // Runs whether or not an activity was started.
        if (onDone != null) {
            onDone.run();
        }
    }
}
