/*
 * Web view fragment for game info pages. setArguments builds a configuration with no title bar,
 * dim or controller bar, but with a progress bar and an optional floating back button, and passes
 * it to the base fragment with the URL. Once the activity is created, the WebView gets a
 * BSWebViewClient built from the base fragment's frame and configuration. The lifecycle overrides
 * only log and then delegate.
 */
package com.zalvovan.bnsmw.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;

public class GameInfoWebViewFragment extends CommonWebViewFragment {
    private final String TAG = GameInfoWebViewFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated so that the base fragment's setup happens before the
        // client is built from its getters.
        setWebViewClient();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "LifeCycle: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "LifeCycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "LifeCycle: onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "LifeCycle: onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "LifeCycle: onDetach");
        super.onDetach();
    }

    /**
     * The floating back button is the only option the caller controls; every other option is fixed
     * here.
     */
    public void setArguments(
            String url,
            boolean useFloatingBackButton
            ){

        CommonWebViewConfiguration viewConfiguration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(false) //  CommonWebViewTitleBar 사용 여부
                .setUseDim(false)
                .setUseFloatingBackButton(useFloatingBackButton) //  webview frame 내에 back, close 버튼
                .setUseControllerBar(false) //  back, forward, reload, copylink, browser 등 기능버튼 여부
                .setUseProgressBar(true) //  loading progress bar
                .setUseNotShowToday(false) //  하루 보지 않기
                .setUseRotation(false)
                .build();
        super.setArguments(url, viewConfiguration);
    }

    public void setWebViewClient() {
        // The listener is passed as null, so the client reports to no UIViewListener.
        BSWebViewClient client = new BSWebViewClient(getActivity(), getCommonWebViewFrame(), getCommonWebViewConfiguration(), null);

        getWebView().setWebViewClient(client);

    }

    /**
     * Loads into the existing WebView, so the BSWebViewClient set earlier keeps handling this
     * navigation.
     */
    public void reloadUrl(String url) {
        getWebView().loadUrl(url);
    }
}
