package net.zalvovan.crash.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page over the activity in a dialog (the crash reporter's terms page), and tells the listener
 * when it is shown, closed or could not be loaded. The page is moved through by touch: no controller bar
 * is drawn.
 */
public class CommonWebView {
    public interface Listener {
        void onShown();

        void onClosed();

        void onError();

        void onRewarded();
    }

    public static void show(final Activity activity, String url, CommonWebViewConfiguration configuration, final Listener listener) {
        final Dialog dialog = new Dialog(activity);
        if (!configuration.isUseTitleBar()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onError();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                dialog.setTitle(title);
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!configuration.isUseDim()) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        final int orientation = activity.getRequestedOrientation();
        if (!configuration.isUseRotation()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.setRequestedOrientation(orientation);
                listener.onClosed();
            }
        });
        dialog.show();
        listener.onShown();
    }
}
