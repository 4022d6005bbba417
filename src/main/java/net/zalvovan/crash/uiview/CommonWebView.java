package net.zalvovan.crash.uiview;

import android.app.Activity;

import net.zalvovan.crash.uiview.webview.CommonWebViewDialog2;

/**
 * Shows a web page over the activity in the reporter's web view dialog, CommonWebViewDialog2 (the crash
 * reporter's terms page), which tells the listener when it is shown, closed or could not be loaded.
 */
public class CommonWebView {
    public interface Listener {
        void onShown();

        void onClosed();

        void onError();

        void onRewarded();
    }

    public static void show(Activity activity, String url, CommonWebViewConfiguration configuration, Listener listener) {
        // Each call builds and shows a new dialog. The page starts loading as the dialog is built.
        new CommonWebViewDialog2(activity, url, configuration, listener).show();
    }
}
