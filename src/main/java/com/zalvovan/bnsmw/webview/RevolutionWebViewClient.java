/*
 * Sends every navigation in the home page web view somewhere other than that web view. The
 * app-specific scheme runs HomeFragment's isAppInstalled check, and any other URL opens in a new
 * RevolutionFragment popup with the standard configuration.
 */
package com.zalvovan.bnsmw.webview;

import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.HomeFragment;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.commonwebview.CommonWebViewClient;

public class RevolutionWebViewClient extends CommonWebViewClient {

    private static final String TAG = RevolutionWebViewClient.class.getName();

    public RevolutionWebViewClient(HomeFragment homeFragment) {
        super(homeFragment);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        // Starts true and is never changed, so the web view never loads a URL itself, even when no
        // activity is attached and nothing opens.
        boolean result = true;

        // This is a substring test, so an http URL carrying this scheme in its query also takes
        // this branch.
        if(url != null && url.contains("nmrevolutionjp://")) {
            if(fragment instanceof HomeFragment) {
                ((HomeFragment)fragment).isAppInstalled("com.zalvovan.revolutionjp");
            }
        }
        else {
            if(fragment.getActivity() != null) {
                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder<>()
                        .setUseTitleBar(true).setUseDim(false)
                        .setUseFloatingBackButton(false).setUseControllerBar(true)
                        .setUseProgressBar(false).setUseRotation(false)
                        .setUseNotShowToday(false).build();
                RevolutionFragment webViewFragment = new RevolutionFragment();
                // The full URL goes to the popup, not a query parameter.
                webViewFragment.setArguments(url, configuration);
                webViewFragment.show(fragment.getActivity());
            }
        }

        return result;
    }

}
