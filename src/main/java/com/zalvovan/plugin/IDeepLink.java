package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that answers the SDK's deep links.
 */
public interface IDeepLink {
    /**
     * Called with the URI of a deep link meant for the plug-in.
     */
    void onDeepLink(Uri uri);
}
