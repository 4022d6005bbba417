/*
 * WebView subclass built on a support Fragment's activity that records the clients and JavaScript
 * interfaces set on it so they can be read back. initWebViewSettings applies JavaScript-enabled
 * defaults, registers a BaseJSInterface for the fragment and this view, and installs the given
 * clients or Base defaults.
 */
package com.zalvovan.uiview.commonwebview;

import android.support.v4.app.Fragment;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class BaseWebView extends WebView {
    private static final String TAG = BaseWebView.class.getName();

    Fragment fragment;
    Map<String, Object> jsInterfaces;
    WebViewClient webViewClient;
    WebChromeClient webChromeClient;

    public BaseWebView(Fragment fragment) {
        // The fragment's activity becomes the view's context, so a null fragment fails here with a
        // NullPointerException.
        super(fragment.getActivity());

        this.fragment = fragment;
        jsInterfaces = new HashMap<>();
    }

    public WebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        // Each setter passes the value to WebView first and then caches it, so the getters return
        // what was last set through this class.
        super.setWebViewClient(webViewClient);

        this.webViewClient = webViewClient;
    }

    public WebChromeClient getWebChromeClient() {
        return this.webChromeClient;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        super.setWebChromeClient(webChromeClient);

        this.webChromeClient = webChromeClient;
    }

    public Object getJavascriptInterface(String name) {
        return jsInterfaces.get(name);
    }

    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);

        // Keyed by the JavaScript name; adding again under the same name replaces the stored
        // object.
        jsInterfaces.put(name, object);
    }

    public void initWebViewSettings(WebViewClient webViewClient, WebChromeClient webChromeClient) {
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Text zoom is fixed at 100 percent so page text keeps its size whatever the system font
        // scale is.
        settings.setTextZoom(100);
        settings.setSupportMultipleWindows(false);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        //JS Interface 설정
        this.addJavascriptInterface(new BaseJSInterface(fragment, this), "ZalvovanS");

        // A null argument falls back to the matching Base client bound to the same fragment.
        // Setting clients through this class's overrides also records them for the getters.
        WebViewClient tmpViewClient = webViewClient;
        WebChromeClient tmpChromeClient = webChromeClient;

        if (tmpViewClient == null) {
            tmpViewClient = new BaseWebViewClient(fragment);
        }

        if (tmpChromeClient == null) {
            tmpChromeClient = new BaseWebChromeClient(fragment);
        }

        this.setWebViewClient(tmpViewClient);
        this.setWebChromeClient(tmpChromeClient);
    }
}
