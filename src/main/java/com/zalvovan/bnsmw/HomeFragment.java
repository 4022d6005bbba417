/*
 * Shows a web page in the shared web-view fragment with a bare layout: only the progress bar is
 * on, plus an optional floating back button. After the activity is created it puts this app's
 * web-view client and chrome client on the web view. It passes a page's request for another app to
 * the hosting activity when that activity implements its listener.
 */
package com.zalvovan.bnsmw;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalvovan.bnsmw.webview.BSWebChromeClient;
import com.zalvovan.bnsmw.webview.BSWebViewClient;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;

public class HomeFragment extends CommonWebViewFragment {
    private final String TAG = HomeFragment.class.getSimpleName();

    /**
     * What the host does for the page: open another app (or its store page), show the Facebook page.
     */
    public interface OnFragmentInteractionListener {
        void isAppInstalled(String packageName);
        void goFacebook();
    }

    public HomeFragment() {
    }

    /**
     * Call only while the fragment's view exists, since getWebView is used without a check.
     */
    public void reloadWebView() {
        getWebView().reload();
    }

    /**
     * Hands a page's request for another app to a host that opens apps.
     */
    public void isAppInstalled(String packageName) {
        // When the fragment has no activity, or the activity does not implement the listener, the
        // request is dropped without any signal.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).isAppInstalled(packageName);
        }
    }

    /**
     * Runs each time the activity is created, so every new web view gets clients built from the
     * current frame and configuration.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setWebViewClient();
        setWebChromeClient();
    }

    @Override
    public void onResume() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onDestroyView");
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onDetach");
        super.onDetach();
    }

    /**
     * Both overloads build the same configuration except the floating back button, which this one
     * always leaves off.
     */
    public void setArguments(String url) {
        super.setArguments(url, new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(false)
                .setUseDim(false)
                .setUseFloatingBackButton(false)
                .setUseControllerBar(false)
                .setUseProgressBar(true)
                .setUseNotShowToday(false)
                .setUseRotation(false)
                .build());
    }

    public void setArguments(String url, boolean useBackButton) {
        super.setArguments(url, new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(false)
                .setUseDim(false)
                .setUseFloatingBackButton(useBackButton)
                .setUseControllerBar(false)
                .setUseProgressBar(true)
                .setUseNotShowToday(false)
                .setUseRotation(false)
                .build());
    }

    public void setWebViewClient() {
        BSWebViewClient webViewClient = new BSWebViewClient(getActivity(), getCommonWebViewFrame(), getCommonWebViewConfiguration(), null);
        getWebView().setWebViewClient(webViewClient);
    }

    public void setWebChromeClient() {
        // Unlike the web-view client, the chrome client is also given this fragment.
        BSWebChromeClient webChromeClient = new BSWebChromeClient(getActivity(), this, getCommonWebViewFrame(), null);
        getWebView().setWebChromeClient(webChromeClient);
    }
}
