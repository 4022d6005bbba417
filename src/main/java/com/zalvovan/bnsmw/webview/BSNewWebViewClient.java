/*
 * Handles navigation inside popup pages hosted by RevolutionFragment, deciding per URL whether to
 * act in the app or defer to CommonWebViewClient. Show links and social share URLs stack another
 * RevolutionFragment popup. Reload links look up the fragment in R.id.fragment_container of the
 * host activity and reload it if it is a visible home, event or view-more page. The share dialog's
 * close-window URL pops the top entry of the fragment's back stack. Event, media and community
 * deeplinks are consumed with no action here, unlike in BSEventWebViewClient. Substring tests run
 * in a fixed order and the first hit wins.
 */
package com.zalvovan.bnsmw.webview;

import android.support.v4.app.FragmentActivity;
import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.EventFragment;
import com.zalvovan.bnsmw.HomeFragment;
import com.zalvovan.bnsmw.R;
import com.zalvovan.bnsmw.ViewMoreFragment;
import com.zalvovan.uiview.commonwebview.CommonWebViewClient;

/**
 * New Page를 띄울 때 사용하는 WebViewClient
 */
public class BSNewWebViewClient extends CommonWebViewClient {

    private static final String TAG = BSNewWebViewClient.class.getName();

    /**
     * Only RevolutionFragment hosts this client, so fragment is always a popup page.
     */
    public BSNewWebViewClient(RevolutionFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);
        boolean result;

        if(url != null && url.contains("nmbnsmw://nmwebview/show?url=")) {
            if(fragment.getActivity() != null) {
                Uri uri = Uri.parse(url);
                String moveUrl = uri.getQueryParameter("url");

                com.zalvovan.uiview.CommonWebViewConfiguration configuration
                        = new com.zalvovan.uiview.CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                webViewFragment.setArguments(moveUrl, configuration);
                webViewFragment.show(fragment.getActivity());
            }
            result = true;
        } else if(url != null && url.contains("nmbnsmw://nmwebview/reload")) {
            if(fragment.getActivity() != null) {
                FragmentActivity activity = fragment.getActivity();
                // Only the page in the main container is checked, so the popup showing this link
                // is not itself reloaded.
                android.support.v4.app.Fragment currentPageFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                // A page must be visible to be reloaded; a hidden fragment in the container is
                // left as is.
                if(currentPageFragment != null && currentPageFragment instanceof HomeFragment && currentPageFragment.isVisible())
                    ((HomeFragment)currentPageFragment).reloadWebView();

                if(currentPageFragment != null && currentPageFragment instanceof EventFragment && currentPageFragment.isVisible())
                    ((EventFragment)currentPageFragment).reloadWebView();

                if(currentPageFragment != null && currentPageFragment instanceof ViewMoreFragment && currentPageFragment.isVisible())
                    ((ViewMoreFragment)currentPageFragment).reloadWebView();
            }
            result = true;
        } else if(url != null && url.contains("facebook.com/dialog/close_window/")) {
            android.util.Log.e("facebook close", "facebook close");

            // Unlike the other branches, this one checks fragment for null before using it.
            if(fragment != null) {
                android.support.v4.app.FragmentManager fragmentManager = fragment.getFragmentManager();
                if(fragmentManager != null) {
                    try {
                        // Pops only when the stack has entries; with zero entries nothing closes,
                        // but the URL is still consumed.
                        if(fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack();
                        }
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "IllegalStateException.");
                        e.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "fragmentManager is null.");
                }
            } else {
                Log.d(TAG, "fragment is null.");
            }
            result = true;
        } else if(url != null && url.contains("http://www.facebook.com/sharer/sharer.php")) {
            // No popup opens without an activity, yet the share URL is still consumed.
            if(fragment.getActivity() != null) {
                com.zalvovan.uiview.CommonWebViewConfiguration configuration
                        = new com.zalvovan.uiview.CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                // The full share URL is loaded as is, not a query parameter.
                webViewFragment.setArguments(url, configuration);
                webViewFragment.show(fragment.getActivity());
            }
            result = true;
        } else if(url != null && url.contains("http://twitter.com/share?")) {
            if(fragment.getActivity() != null) {
                com.zalvovan.uiview.CommonWebViewConfiguration configuration
                        = new com.zalvovan.uiview.CommonWebViewConfiguration.Builder<>()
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
        else if(url != null && (url.contains("nmbnsmw://event") || url.contains("nmbnsmw://media") || url.contains("nmbnsmw://community"))) {
            // Consumed without any action here.
            result = true;
        } else {
            // Only null or unmatched URLs reach the base class, which decides whether they load in
            // this popup.
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

}
