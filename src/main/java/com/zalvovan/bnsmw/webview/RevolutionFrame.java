/*
 * Controller chrome for RevolutionFragment popups. It hides the share button and keeps the back
 * and forward buttons enabled whatever the history. Back steps through web history until none is
 * left, then dismisses the popup. Entering full screen video lets the sensor choose orientation;
 * leaving it locks portrait again.
 */
package com.zalvovan.bnsmw.webview;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.commonwebview.CommonWebViewFrame;

public class RevolutionFrame extends CommonWebViewFrame {

    private static final String TAG = RevolutionFrame.class.getName();

    public RevolutionFrame(CommonWebViewFragment fragment) {
        super(fragment);
    }

    @Override
    protected void initController(View view) {
        super.initController(view);

        if(null != shareButton) {
            shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBackForward(WebView webView) {
        Log.d(TAG, "setBackForward");

        // Buttons are enabled whenever they are shown, not from canGoBack or canGoForward, so back
        // stays tappable on the first page.
        if(configuration.isUseControllerBar() && controllerLayout != null) {
            if(configuration.getControllerBarConfiguration().isUseBack() && backButton != null)
                backButton.setEnabled(true);

            if(configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null)
                forwardButton.setEnabled(true);
        }
    }

    @Override
    protected void onClickBackButton(View view) {
        Log.d(TAG, "onClickBackButton");

        if(webView != null) {
            if(webView.canGoBack()) {
                webView.goBack();
            } else {
                // On the first page, back closes the whole popup.
                fragment.dismiss();
            }
        }
    }

    @Override
    public void showFullScreenView(View view) {
        super.showFullScreenView(view);
        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void hideFullScreenView() {
        super.hideFullScreenView();

        // Portrait is forced on exit, not whatever orientation was in effect before full screen.
        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
