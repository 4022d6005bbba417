/*
 * Hosts a web page in a fragment that can ask its activity to start a QR code scanner and then
 * pass the scanned code into the page through the page's JavaScript acceptQRCode function. The
 * host activity must implement OnFragmentInteractionListener. It is captured on attach and cleared
 * on detach, and startQRCode depends on it, while the result comes back through acceptQRCode.
 * setCookie copies chosen values from the activity into the WebView's cookies.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.bnsmw.webview.BSWebViewClient;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.commonwebview.BaseWebView;
import com.zalvovan.uiview.commonwebview.CommonWebChromeClient;
import com.zalvovan.util.CookieHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QRCodeReaderFragment extends HomeFragment {
    private static final String TAG = QRCodeReaderFragment.class.getName();

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void startQRCodeReader();
    }

    @Override
    protected BaseWebView createWebView() {
        BaseWebView webView = new BaseWebView(this);
        // The web view client is given this fragment's frame and configuration; the last argument
        // is passed as null.
        webView.initWebViewSettings(new BSWebViewClient(getActivity(), getCommonWebViewFrame(), getCommonWebViewConfiguration(), null), new CommonWebChromeClient(this));
        return webView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time rather than later, when startQRCode
        // would need it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Repeats the same check for the Activity overload, so the listener is set whichever
        // attach callback the platform calls.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held; after this,
        // startQRCode only logs.
        mListener = null;
    }

    public void startQRCode() {
        if (mListener != null) {
            mListener.startQRCodeReader();
        } else {
            Log.d(TAG, "startQRCode failed, Listener is null.");
        }
    }

    public void acceptQRCode(String code) {
        if (getWebView() != null) {
            Log.d(TAG, "acceptQRCode.");
            // The code is escaped before being placed between single quotes, so quotes or newlines
            // in the scanned text cannot end the JavaScript string early.
            getWebView().loadUrl("javascript:acceptQRCode('" + escapeJsString(code) + "')");
        } else {
            Log.d(TAG, "acceptQRCode failed, webView is null.");
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        // A null code is returned as-is, and the string concatenation in acceptQRCode then passes
        // the text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again. For example, it's becomes it\'s, and % becomes \x25 so the javascript:
        // URL cannot read it as a percent escape.
        return value.replace("\\", "\\\\")
                .replace("%", "\\x25")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    protected void setCookie() {
        // Cookies are set only when the host activity can supply values; if it cannot, no cookies
        // are written here.
        if (getActivity() != null && getActivity() instanceof CommonWebViewFragment.OnGetContextListener) {
            Log.d(TAG, "setCookie.");
            CommonWebViewFragment.OnGetContextListener listener = (CommonWebViewFragment.OnGetContextListener) getActivity();
            Set<String> cookieKeySet = new HashSet<>();
            cookieKeySet.add("playerId");
            cookieKeySet.add("origin");
            cookieKeySet.add("commonwebviewCookie");
            // Asks the activity for just these three keys; an empty or null result leaves the
            // cookies as they were.
            Map<String, String> eventCookie = listener.onGet(cookieKeySet);
            if (eventCookie != null && eventCookie.size() > 0) {
                CookieHelper.setZalvovanCookies(getActivity(), eventCookie);
            }
        }
    }
}
