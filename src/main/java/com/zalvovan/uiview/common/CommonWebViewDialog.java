package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.UIView;
import com.zalvovan.commonwebview.R;
import com.zalvovan.uiview.CommonWebViewConfiguration;

/**
 * The SDK's web view as a dialog over the game's activity (CommonWebView.show): the layout of its configuration,
 * bound by CommonWebViewLayout, with the common clients; it loads the url at once, and every way of closing it
 * (close button, "not show today", back key, CommonWebView.close) reaches the listener's onClosed once.
 */
public class CommonWebViewDialog extends Dialog {
    private final String url;
    private final WebView webView;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, final UIView.UIViewListener listener) {
        super(activity, theme);
        this.url = url;
        // Dim wins over partial. A null configuration gives the plain full layout.
        if (configuration != null && configuration.isUseDim()) {
            setContentView(R.layout.bns_webview_dimmed);
        } else if (configuration != null && configuration.isUsePartial()) {
            setContentView(R.layout.bns_webview_partial);
        } else {
            setContentView(R.layout.bns_webview);
        }
        // The dialog's layout has no pull-to-refresh: CommonWebViewLayout puts the WebView beside it.
        findViewById(R.id.nm_common_webview_swiperefresh).setVisibility(View.GONE);

        // The WebView is built in code with the activity, not inflated. CommonWebViewLayout puts
        // it into the layout.
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // These two let the page's window.open reach the chrome client instead of being dropped.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Black holder for full-screen content, hidden until the layout shows it.
        FrameLayout fullScreenView = new FrameLayout(activity);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        CommonWebViewLayout layout = new CommonWebViewLayout(activity, activity, this, webView, fullScreenView, configuration);
        // Both clients are set before loadUrl below, so the first page already goes through them.
        webView.setWebViewClient(new CommonWebViewClient(activity, layout, configuration, listener));
        webView.setWebChromeClient(new CommonWebChromeClient(activity, layout, listener));

        // Every close path ends in dismiss, so onClosed is reached only from here. The WebView is
        // destroyed first; nothing may use it after dismissal.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.destroy();
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        // Loading starts in the constructor, before the dialog is shown.
        webView.loadUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void close() {
        dismiss();
    }

    /**
     * The host forwards its activity's resume and pause to the WebView through these.
     */
    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /** The window fills the new screen size. */
    public void onConfigurationChanged() {
        Window window = getWindow();
        if (window != null) {
            // Resets the window to match parent on both axes after rotation or resize.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
