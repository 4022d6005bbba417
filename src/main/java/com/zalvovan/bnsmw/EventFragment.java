/*
 * Web view screen that reuses FacebookFragment's layout but builds its web view with
 * BSEventWebViewClient, wide viewport and DOM storage, and passes deep-link requests to its host
 * activity. The host must implement OnFragmentInteractionListener: attaching throws otherwise, and
 * detaching clears the reference so moveDeeplink becomes a no-op. setCookie asks the activity for
 * three named cookie values and installs whatever it returns.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.webview.BSEventWebViewClient;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.commonwebview.BaseWebView;
import com.zalvovan.uiview.commonwebview.CommonWebChromeClient;
import com.zalvovan.util.CookieHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Activities that create an instance of this fragment must implement
 * {@link EventFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EventFragment extends FacebookFragment {
    private static final String TAG = EventFragment.class.getName();
    /**
     * Non-null only between attach and detach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * WebViewClient/WebChromeClient is initialized.
     *
     * @return BaseWebView
     */
    @Override
    protected BaseWebView createWebView() {
        // Overrides the parent's client choice; the parent's common client is not used here.
        BaseWebView baseWebView = new BaseWebView(this);

        baseWebView.initWebViewSettings(new BSEventWebViewClient(this), new CommonWebChromeClient(this));
        baseWebView.getSettings().setUseWideViewPort(true);
        baseWebView.getSettings().setDomStorageEnabled(true);

        return baseWebView;
    }

    /**
     * Does nothing while the fragment is detached.
     */
    public void moveDeeplink(String type, String deeplink) {
        if (null != mListener) {
            mListener.moveDeeplink(type, deeplink);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Both overloads perform the same check, so the listener is set whichever one the framework
     * calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    protected void setCookie() {
        // Cookies are set only when the activity implements OnGetContextListener; otherwise this
        // method does nothing.
        if ((getActivity() != null) && (getActivity() instanceof CommonWebViewFragment.OnGetContextListener)) {
            Log.d(TAG, "setCookie.");
            // This local shadows the field of the same name and holds the activity as cookie
            // source, not the deep-link listener.
            CommonWebViewFragment.OnGetContextListener mListener = (CommonWebViewFragment.OnGetContextListener) getActivity();
            Set<String> names = new HashSet<>();
            names.add("playerId");
            names.add("origin");
            names.add("commonwebviewCookie");
            Map<String, String> cookies = mListener.onGet(names);
            // A null or empty map skips cookie installation.
            if ((cookies != null) && (cookies.size() > 0)) {
                CookieHelper.setZalvovanCookies(getActivity(), cookies);
            }
        }
    }

    public void reloadWebView() {
        getWebView().reload();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives type and deeplink exactly as moveDeeplink got them.
         */
        void moveDeeplink(String type, String deeplink);
    }
}
