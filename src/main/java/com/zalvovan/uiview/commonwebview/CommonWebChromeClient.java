/*
 * Extends the base chrome client with UI tied to a CommonWebViewFrame: it passes load progress and
 * page titles to the frame and runs full-screen custom views. onShowCustomView puts the view in
 * the frame, switches the activity to immersive mode with sensor orientation, and remembers the
 * callback and the earlier system UI flags. onHideCustomView restores those flags, hides the view
 * and locks portrait. onCreateWindow sends new-window loads back into the opening WebView.
 */
package com.zalvovan.uiview.commonwebview;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.uiview.CommonWebViewFragment;

public class CommonWebChromeClient extends BaseWebChromeClient {
    private static final String TAG = CommonWebChromeClient.class.getName();

    /**
     * Set from the time a custom view is shown until it is hidden, and used to refuse a second
     * show.
     */
    private CustomViewCallback customViewCallback;
    /**
     * System UI flags saved before going immersive, and restored on hide.
     */
    private int systemUiVisibility;
    protected CommonWebViewFrame commonWebViewFrame;

    public CommonWebChromeClient(CommonWebViewFragment fragment) {
        super(fragment);

        // The frame is read once, at construction; if the fragment returns none, progress, title
        // and full-screen updates are skipped.
        this.commonWebViewFrame = fragment.getWebViewFrame();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (commonWebViewFrame != null) {
            commonWebViewFrame.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (commonWebViewFrame != null) {
            commonWebViewFrame.setTitle(title);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.v(TAG, "onShowCustomView");

        // A show request while another view is showing is refused at once by telling the new
        // callback its view is hidden.
        if (this.customViewCallback != null) {
            callback.onCustomViewHidden();
        } else {
            if (commonWebViewFrame != null) {
                commonWebViewFrame.showFullScreenView(view);
            }

            // Sticky immersive mode hides the status and navigation bars and lays content out
            // stably beneath them.
            int immersiveMode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            //Hide systemUI
            View decorView = fragment.getActivity().getWindow().getDecorView();
            this.systemUiVisibility = decorView.getSystemUiVisibility();

            if (this.systemUiVisibility != immersiveMode) {
                decorView.setSystemUiVisibility(immersiveMode);
            }

            this.customViewCallback = callback;

            // Sensor orientation lets the full-screen view rotate; onHideCustomView then locks
            // portrait, not the orientation that was set before.
            fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, and both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.v(TAG, "onHideCustomView");

        //Show systemUI
        View decorView = fragment.getActivity().getWindow().getDecorView();
        int originVisibility = decorView.getSystemUiVisibility();

        if (originVisibility != this.systemUiVisibility) {
            decorView.setSystemUiVisibility(this.systemUiVisibility);
        }

        if (commonWebViewFrame != null) {
            commonWebViewFrame.hideFullScreenView();
        }

        // The stored callback is told the view is hidden and cleared, so a later show is accepted.
        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean dialog,
                                  final boolean userGesture, final Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        if (view != null) {
            final WebView currentWebView = view;

            // A throwaway WebView receives the new window. When it starts loading, its URL is
            // loaded in the original view and the temporary view is stopped and destroyed, so a
            // popup replaces the current page.
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    currentWebView.loadUrl(url);
                    view.stopLoading();
                    view.destroy();
                }
            });

            // The WebViewTransport in resultMsg carries the new view back, and sendToTarget
            // completes the window request.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
        }

        return true;
    }
}
