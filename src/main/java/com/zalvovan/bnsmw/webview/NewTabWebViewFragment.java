/*
 * Web view fragment for pages opened as an in-app new tab; BSWebChromeClient shows it for popups
 * on the app's own hosts. Its two setArguments variants both enable the title bar, new-tab mode
 * and partial close button, and differ only in the controller bar. The setCookie override asks the
 * activity, through OnGetContextListener, for a fixed set of named values, adds callType and
 * buildNumber, and writes them as cookies with CookieHelper. After the activity is created, the
 * WebView gets a BSWebViewClient.
 */
package com.zalvovan.bnsmw.webview;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.CookieHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NewTabWebViewFragment extends CommonWebViewFragment {
    private final String TAG = NewTabWebViewFragment.class.getSimpleName();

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

    @Override
    protected void setCookie() {
        if(getActivity() != null) {
            // Only an activity implementing OnGetContextListener supplies values; with any other
            // activity, no cookies are written.
            if (getActivity() instanceof OnGetContextListener) {
                OnGetContextListener context = (OnGetContextListener) getActivity();
                // These are the names requested; which of them come back depends on the activity's
                // onGet.
                Set<String> names = new HashSet<>();
                names.add("NMGameCode");
                names.add("NMLanguage");
                names.add("NMPlayerID");
                names.add("NMGameToken");
                names.add("cPID");
                names.add("cToken");
                names.add("NMCharacterID");
                names.add("newTab");
                Map<String, String> cookies = context.onGet(names);
                // put is called directly on the map that onGet returns, so onGet is expected to
                // return a mutable map.
                cookies.put("callType", "3");
                if(getActivity() != null) {
                    try {
                        // Reads this app's own versionCode; if the package lookup fails, the trace
                        // is printed and buildNumber is left out while the other cookies are still
                        // set.
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        if(pInfo != null){
                            cookies.put("buildNumber", String.valueOf(pInfo.versionCode));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Since callType was already added, a non-null map here always has at least one
                // entry.
                if(cookies != null && cookies.size() > 0) {
                    CookieHelper.setZalvovanCookies(getActivity(), cookies);
                }
            }
        }
    }

    /**
     * The standard new-tab setup, with the controller bar of navigation and browser buttons turned
     * on.
     */
    public void setArguments(
            String url){

        CommonWebViewConfiguration viewConfiguration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(true) //  CommonWebViewTitleBar 사용 여부
                .setUseDim(false)
                .setuseNewTab(true)
                .setUseFloatingBackButton(false) //  webview frame 내에 back, close 버튼
                .setUseControllerBar(true) //  back, forward, reload, copylink, browser 등 기능버튼 여부
                .setUseProgressBar(true) //  loading progress bar
                .setUseRotation(false)
                .setUseNotShowToday(false) //  하루 보지 않기
                .setUsePartialCloseButton(true)
                .build();
        super.setArguments(url, viewConfiguration);
    }

    /**
     * Identical to setArguments except that the controller bar is off, so the page shows no
     * navigation buttons.
     */
    public void setArgumentsForTermsOfService(
            String url){

        CommonWebViewConfiguration viewConfiguration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(true) //  CommonWebViewTitleBar 사용 여부
                .setUseDim(false)
                .setuseNewTab(true)
                .setUseFloatingBackButton(false) //  webview frame 내에 back, close 버튼
                .setUseControllerBar(false) //  back, forward, reload, copylink, browser 등 기능버튼 여부
                .setUseProgressBar(true) //  loading progress bar
                .setUseRotation(false)
                .setUseNotShowToday(false) //  하루 보지 않기
                .setUsePartialCloseButton(true)
                .build();
        super.setArguments(url, viewConfiguration);
    }

    public void setWebViewClient() {
        // Built from the base fragment's frame and configuration with a null listener, the same
        // way as in GameInfoWebViewFragment.
        BSWebViewClient client = new BSWebViewClient(getActivity(), getCommonWebViewFrame(), getCommonWebViewConfiguration(), null);

        getWebView().setWebViewClient(client);

    }
}
