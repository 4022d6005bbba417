/*
 * Web view fragment that hides the close button when its view is created and again after every
 * configuration change, and sets the activity title. setArguments(String) pairs a URL with a fixed
 * configuration before handing both to the parent. createWebView uses the common clients;
 * EventFragment overrides it with its own client.
 */
package com.zalvovan.bnsmw;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.commonwebview.BaseWebView;
import com.zalvovan.uiview.commonwebview.CommonWebChromeClient;
import com.zalvovan.uiview.commonwebview.CommonWebViewClient;

public class FacebookFragment extends CommonWebViewFragment {

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Repeated in onConfigurationChanged so the button stays hidden after configuration
        // changes.
        getWebViewFrame().setCloseButtonVisibility(View.GONE);
        getActivity().setTitle("Home");
    }

    /**
     * WebViewClient/WebChromeClient is initialized.
     *
     * @return BaseWebView
     */
    @Override
    protected BaseWebView createWebView() {
        BaseWebView baseWebView = new BaseWebView(this);

        baseWebView.initWebViewSettings(new CommonWebViewClient(this), new CommonWebChromeClient(this));

        return baseWebView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getWebViewFrame().setCloseButtonVisibility(View.GONE);
    }

    /**
     * Fixed configuration: no title bar, dim, controller bar or not-show-today option, with a
     * floating back button, a progress bar and rotation off; the URL and configuration go to the
     * parent's setArguments.
     */
    public void setArguments(String url) {
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder<>()
                .setUseTitleBar(false)
                .setUseDim(false)
                .setUseFloatingBackButton(true)
                .setUseControllerBar(false)
                .setUseProgressBar(true)
                .setUseNotShowToday(false)
                .setUseRotation(false)
                .build();

        super.setArguments(url, configuration);
    }
}
