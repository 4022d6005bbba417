/*
 * The base client's handling runs first in each callback, and only then is the frame updated.
 */
package com.zalvovan.uiview.commonwebview;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.zalvovan.uiview.CommonWebViewFragment;

/**
 * The web view client of a CommonWebViewFragment of this generation: BaseWebViewClient's link rules,
 * and the fragment's frame follows the page (stop/refresh, back/forward, swipe refresh, floating back,
 * error view).
 */
public class CommonWebViewClient extends BaseWebViewClient {
    /**
     * Taken from the fragment once, at construction; it may be null, so each callback checks it.
     */
    protected CommonWebViewFrame commonWebViewFrame;

    public CommonWebViewClient(CommonWebViewFragment fragment) {
        super(fragment);

        this.commonWebViewFrame = fragment.getWebViewFrame();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (commonWebViewFrame != null) {
            // While a page loads, the frame shows its stop state.
            commonWebViewFrame.setStop(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (commonWebViewFrame != null) {
            // Once loading ends, every frame control is updated from the web view's current state.
            commonWebViewFrame.setSwipeRefresh(view);
            commonWebViewFrame.setFloatingBack(view);
            commonWebViewFrame.setBackForward(view);
            commonWebViewFrame.setRefresh(view);
            commonWebViewFrame.setErrorView(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (commonWebViewFrame != null) {
            // The state is set to ERROR before setErrorView, so that call sees the failure.
            commonWebViewFrame.setViewState(CommonWebViewFrame.ViewState.ERROR);
            commonWebViewFrame.setErrorView(view);
        }
    }
}
