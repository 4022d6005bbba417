/*
 * Web view fragment in partial mode, with no title bar, controller bar or floating back button,
 * and an optional partial close button. It holds a key/value pair that is passed to a
 * BSWebViewStorage client when the activity is created, so the page can store the pair in
 * localStorage when it navigates to the finish URL. setKeyValue must therefore be called before
 * onActivityCreated; later calls don't reach the client.
 */
package com.zalvovan.bnsmw.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;

public class PartialWebViewFragment extends CommonWebViewFragment {
    private final String TAG = PartialWebViewFragment.class.getSimpleName();

    /**
     * Empty by default; if setKeyValue is never called, empty strings are what gets stored.
     */
    private String key = "";
    private String value = "";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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

    public void setArguments(
            String url,
            boolean usePartialCloseButton
    ){

        CommonWebViewConfiguration viewConfiguration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(false) //  CommonWebViewTitleBar 사용 여부
                .setUseDim(false)
                .setusePartial(true)
                .setUseFloatingBackButton(false) //  webview frame 내에 back, close 버튼
                .setUseControllerBar(false) //  back, forward, reload, copylink, browser 등 기능버튼 여부
                .setUseProgressBar(true) //  loading progress bar
                .setUseRotation(false)
                .setUseNotShowToday(false) //  하루 보지 않기
                .setUsePartialCloseButton(usePartialCloseButton)
                .build();
        super.setArguments(url, viewConfiguration);
    }

    /**
     * Only updates the fields; the client takes its copy later, in setWebViewClient.
     */
    public void setKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void setWebViewClient() {
        // key and value are read at this moment, so a later setKeyValue has no effect unless
        // setWebViewClient runs again.
        BSWebViewStorage client = new BSWebViewStorage(getActivity(), getCommonWebViewFrame(), getCommonWebViewConfiguration(), null, key, value);

        getWebView().setWebViewClient(client);
    }
}
