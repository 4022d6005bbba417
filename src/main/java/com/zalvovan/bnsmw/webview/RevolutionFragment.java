/*
 * A popup web page fragment: it builds a RevolutionFrame for its controls and a web view whose
 * navigation goes through BSNewWebViewClient, so links inside the popup can open more popups or
 * reload the page beneath. Before loading, setCookie asks the host activity, if it implements
 * OnGetContextListener, for the origin and newTab values and stores any it returns as cookies.
 */
package com.zalvovan.bnsmw.webview;

import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.commonwebview.BaseWebView;
import com.zalvovan.uiview.commonwebview.CommonWebChromeClient;
import com.zalvovan.uiview.commonwebview.CommonWebViewFrame;
import com.zalvovan.util.CookieHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RevolutionFragment extends CommonWebViewFragment {

    private static final String TAG = RevolutionFragment.class.getName();

    @Override
    protected CommonWebViewFrame createWebViewFrame() {
        return new RevolutionFrame(this);
    }

    @Override
    protected BaseWebView createWebView() {
        BaseWebView webView = new BaseWebView(this);
        // Passing this fragment lets the client reach its activity and back stack.
        webView.initWebViewSettings(new BSNewWebViewClient(this),
                new CommonWebChromeClient(this));
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }

    @Override
    protected void setCookie() {
        if(getActivity() != null
                && getActivity() instanceof CommonWebViewFragment.OnGetContextListener) {
            CommonWebViewFragment.OnGetContextListener listener = (CommonWebViewFragment.OnGetContextListener) getActivity();
            Set<String> set = new HashSet<>();

            set.add("origin");
            set.add("newTab");
            Map<String, String> map = listener.onGet(set);

            // A null or empty map leaves the cookies unchanged.
            if(map != null && map.size() > 0) {
                CookieHelper.setZalvovanCookies(getActivity(), map);
            }
        }
    }

}
