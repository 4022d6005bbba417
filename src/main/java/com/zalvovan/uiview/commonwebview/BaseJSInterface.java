package com.zalvovan.uiview.commonwebview;

import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;

import com.zalvovan.bnsmw.QRCodeReaderFragment;

/**
 * The object that BaseWebView gives its page as "ZalvovanS": what the page asks of the app.
 */
public class BaseJSInterface {
    /**
     * Any fragment may be given. Only a QRCodeReaderFragment acts on startQRCode; others ignore
     * it.
     */
    private final Fragment fragment;
    private final BaseWebView webView;

    public BaseJSInterface(Fragment fragment, BaseWebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * The scan trigger of the QR reader's page: its fragment asks the host to start the scanner. The page
     * calls from the web view's own thread, so the call goes to the main thread.
     */
    @JavascriptInterface
    public void startQRCode() {
        // Posting to the view runs the call on the main thread after this method returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof QRCodeReaderFragment) {
                    ((QRCodeReaderFragment) fragment).startQRCode();
                }
            }
        });
    }
}
