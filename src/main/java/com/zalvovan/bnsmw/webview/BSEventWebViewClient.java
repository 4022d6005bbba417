/*
 * Decides, for each navigation in the event page web view, whether the app handles the URL itself
 * or lets the base client do so. Show links and the two social share URLs open a new
 * RevolutionFragment popup, all built with one configuration. Event, media and community deeplinks
 * go to EventFragment.moveDeeplink as a host plus a url parameter, and reload links are consumed
 * with no action. The checks are substring tests run in a fixed order, so the first pattern found
 * anywhere in the URL wins, and unmatched URLs fall through to CommonWebViewClient.
 */
package com.zalvovan.bnsmw.webview;

import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.EventFragment;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.commonwebview.CommonWebViewClient;

public class BSEventWebViewClient extends CommonWebViewClient {

    private static final String TAG = BSEventWebViewClient.class.getName();

    public BSEventWebViewClient(EventFragment fragment) {
        super(fragment);
    }

    /**
     * When built for a RevolutionFragment, deeplink URLs are still consumed but only logged as
     * invalid, because the instanceof check at dispatch fails.
     */
    public BSEventWebViewClient(RevolutionFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);
        boolean result;

        // contains is used rather than startsWith, so an http URL carrying this text in its query
        // also matches; this branch is tested first, so it beats every later pattern.
        if(url != null && url.contains("nmbnsmw://nmwebview/show?url=")) {
            // With no attached activity no popup opens, but the URL is still reported as handled,
            // so the web view does not load it either.
            if(fragment.getActivity() != null) {
                Uri uri = Uri.parse(url);
                String moveUrl = uri.getQueryParameter("url");

                // Title bar and controller bar are on; dim, floating back button, progress bar,
                // rotation and not-show-today are off, the same as in the share branches below.
                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                webViewFragment.setArguments(moveUrl, configuration);
                webViewFragment.show(fragment.getActivity());
            }
            result = true;
        }
        else if(url != null && url.contains("nmbnsmw://nmwebview/reload")) {
            // Consumed without any action here.
            result = true;
        }
        else if(url != null && (url.contains("nmbnsmw://event") || url.contains("nmbnsmw://media") || url.contains("nmbnsmw://community"))) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String moveUrl = uri.getQueryParameter("url");
            if(fragment instanceof EventFragment) {
                ((EventFragment)fragment).moveDeeplink(host, moveUrl);
            }
            else {
                Log.e(TAG, "This fragment is invalid.");
            }
            result = true;
        }
        else if(url != null && url.contains("http://www.facebook.com/sharer/sharer.php")) {
            if(fragment.getActivity() != null) {
                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                // The share URL itself, not a query parameter, is loaded in the popup.
                webViewFragment.setArguments(url, configuration);
                webViewFragment.show(fragment.getActivity());
            }
            result = true;
        }
        else if(url != null && url.contains("http://twitter.com/share?")) {
            if(fragment.getActivity() != null) {
                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                webViewFragment.setArguments(url, configuration);
                webViewFragment.show(fragment.getActivity());
            }
            result = true;
        }
        else {
            // Only null or unmatched URLs reach the base class, and its return value decides
            // whether the web view loads them.
            result = super.shouldOverrideUrlLoading(view, url);
        }

        return result;
    }

}
