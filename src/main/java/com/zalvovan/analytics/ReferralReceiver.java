package com.zalvovan.analytics;

import android.net.Uri;

/**
 * Install referrals of cross-promotion ads.
 */
public class ReferralReceiver {

    /**
     * The URL with the ad key as its install referrer.
     */
    public static String makeReferralUrl(String url, int adKey) {
        // appendQueryParameter encodes the value, so adKey 42 adds referrer=adKey%3D42 to any
        // existing query.
        return Uri.parse(url).buildUpon().appendQueryParameter("referrer", "adKey=" + adKey).build().toString();
    }
}
