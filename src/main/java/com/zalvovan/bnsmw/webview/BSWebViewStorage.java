/*
 * Saves one key/value pair into a page's localStorage. It intercepts two custom-scheme URLs: the
 * login URL makes the hosting MainActivity swap in its login fragment, and the finish URL runs
 * JavaScript that stores the pair given at construction and then calls the page's savedItems
 * function. Any other URL goes to the base CommonWebViewClient.
 */
package com.zalvovan.bnsmw.webview;

import android.app.Activity;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.common.CommonWebViewClient;
import com.zalvovan.uiview.common.CommonWebViewFrame;

import org.json.JSONObject;

public class BSWebViewStorage extends CommonWebViewClient {

    /**
     * Filled by the constructor; they stay empty strings if the caller passes them empty.
     */
    String key = "";
    String value = "";
    public BSWebViewStorage(Activity activity, CommonWebViewFrame commonWebViewFrame, CommonWebViewConfiguration configuration, UIView.UIViewListener listener, String key, String value) {
        super(activity, commonWebViewFrame, configuration, listener);
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.d("BSWebViewStorage", "shouldOverrideUrlLoading : " + url);
        /*
            1. 로그인 이동 bnsmw://nmwebview/login
            2. localStorage 저장 nmbnsmw://finish
        */
        if (url != null && url.contains("bnsmw://nmwebview/login")) {
            // The cast requires the hosting activity to be MainActivity; any other activity throws
            // ClassCastException here.
            if (activity != null) {
                ((MainActivity) activity).replaceLoginFragment();
            }
            return true;
        }
        // Checked after the login marker, so a URL containing both markers is treated as login.
        if(url != null && url.contains("nmbnsmw://finish")) {
            Log.d("BSWebViewStorage", "shouldOverrideUrlLoading: " + key + "," + value);
            // key, value 를 JS 문자열 리터럴로 이스케이프
            webView.loadUrl("javascript:(function(){window.localStorage.setItem(" + JSONObject.quote(key) + "," + JSONObject.quote(value) + ");savedItems();})()");
            // setItem runs before savedItems, so the value is stored even if the page defines no
            // savedItems function.
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    protected void setBackForward(WebView webView) {
        // Nothing changes unless the controller bar is on; each button is updated only when its
        // own flag is set.
        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration() != null && configuration.getControllerBarConfiguration().isUseBack()) {
                if (backButton != null) {
                    if (webView != null && webView.canGoBack()) {
                        backButton.setEnabled(true);
                    } else {
                        backButton.setEnabled(true);
                    }
                }
            }
            if (configuration.getControllerBarConfiguration() != null && configuration.getControllerBarConfiguration().isUseForward()) {
                if (forwardButton != null) {
                    // The forward button tracks WebView history: it is enabled only when
                    // canGoForward is true.
                    if (webView != null && webView.canGoForward()) {
                        forwardButton.setEnabled(true);
                    } else {
                        forwardButton.setEnabled(false);
                    }
                }
            }
        }
    }
}
