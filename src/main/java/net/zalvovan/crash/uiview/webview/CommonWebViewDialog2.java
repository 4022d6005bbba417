package net.zalvovan.crash.uiview.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import net.zalvovan.crash.R;
import net.zalvovan.crash.uiview.CommonWebView;
import net.zalvovan.crash.uiview.CommonWebViewConfiguration;

/**
 * The crash reporter's web view dialog (CommonWebView.show): the layout crash_webview, bound by WebViewLayout over
 * the dialog's WebView and frame (a hidden one: nothing here shows a page full screen). It loads the url at once,
 * writes the page's title in the title bar and tells the listener when it is shown, closed or could not load the
 * page; without rotation the activity keeps its orientation until the dialog closes.
 */
public class CommonWebViewDialog2 extends Dialog {
    private final String url;

    public CommonWebViewDialog2(final Activity activity, String url, CommonWebViewConfiguration configuration, final CommonWebView.Listener listener) {
        super(activity);
        this.url = url;
        // Must come before setContentView: a window feature cannot be requested once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crash_webview);
        // Set after the content, so the dialog fills the screen rather than wrapping the layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!configuration.isUseDim()) {
            // A dialog dims by default, so the flag is cleared only when dim is not wanted.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Built here, not from the layout: WebViewLayout binds this WebView and this frame.
        WebView webView = new WebView(activity);
        FrameLayout webViewFrame = new FrameLayout(activity);
        // Kept hidden, since nothing here shows a page full screen.
        webViewFrame.setVisibility(View.GONE);
        final WebViewLayout layout = new WebViewLayout(activity, activity, this, webView, webViewFrame, configuration);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The dialog stays open when a page fails. Closing it is left to the listener.
                listener.onError();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each title the page reports replaces the previous one.
                layout.getTitleView().setText(title);
            }
        });

        // Read before locking, so that dismissing the dialog gives the activity back the
        // orientation it had asked for.
        final int orientation = activity.getRequestedOrientation();
        if (!configuration.isUseRotation()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onShown();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Restored even when rotation was allowed, which is harmless because nothing
                // changed it then.
                activity.setRequestedOrientation(orientation);
                listener.onClosed();
            }
        });
        // Loading starts in the constructor, before show, so errors can reach the listener before
        // onShown.
        webView.loadUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void closeDialog() {
        dismiss();
    }
}
