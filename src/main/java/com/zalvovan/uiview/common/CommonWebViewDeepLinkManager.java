package com.zalvovan.uiview.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.uiview.CommonWebView;

/**
 * The SDK's deep links: SCHEME://KIT/PATH?..., with the scheme "nm" + the game code (nmbnsmw). A deep link whose
 * host is this kit ("commonwebview": /show, /close, /callback) goes to CommonWebView; any other link (another kit,
 * the game's own deep links, a web page or a store page) is handed to the system as an ACTION_VIEW intent.
 */
public class CommonWebViewDeepLinkManager {
    private static final String TAG = "com.zalvovan.uiview.common.CommonWebViewDeepLinkManager";
    private static final String KIT_NAME = "commonwebview";

    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink(Uri uri) {
        Log.d(TAG, "startDeepLink: " + uri);
        if (uri == null) {
            return;
        }
        // Scheme and host compare ignoring case. A link of this scheme with another kit's host
        // goes to the system below.
        if (getScheme().equalsIgnoreCase(uri.getScheme()) && KIT_NAME.equalsIgnoreCase(uri.getHost())) {
            CommonWebView.getInstance().onDeepLink(uri);
            return;
        }
        // Without an activity the application context starts it. That needs
        // FLAG_ACTIVITY_NEW_TASK, which is always added.
        Context context = ActivityManager.getInstance().getActivity();
        if (context == null) {
            context = ActivityManager.getInstance().getApplicationContext();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startDeepLink " + e);
        }
    }

    /** Asks the kit to close its view. */
    public static Uri getCloseUri(String kit) {
        return Uri.parse(getScheme() + "://" + kit + "/close");
    }

    /** Tells the kit that the view it opened was closed. */
    public static Uri getCallbackUri(String kit) {
        return Uri.parse(getScheme() + "://" + kit + "/callback");
    }

    /** Tells the game (its own deep link) that the page gave its reward. */
    public static Uri getRewardedUri() {
        // Here "rewarded" is the host, with no kit and no path.
        return Uri.parse(getScheme() + "://rewarded");
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        // Values are percent-encoded by the builder. A null value is appended as well.
        return Uri.parse(getScheme() + "://purchase").buildUpon()
                .appendQueryParameter("trackingId", trackingId)
                .appendQueryParameter("productCode", productCode).build();
    }

    /** The deep link with a request to close this kit's web view first. */
    public static Uri appendClose(String url) {
        // Adds to the url's existing query and keeps any parameters already there.
        return Uri.parse(url).buildUpon().appendQueryParameter("close", KIT_NAME).build();
    }

    /** The deep link with the kit to call back when the view it opens is closed. */
    public static Uri appendCallback(String url, String callback) {
        return Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build();
    }
}
