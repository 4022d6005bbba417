/*
 * Handles a page's request to open a new window without showing a real popup. It hands the page a
 * WebView that is never displayed and exists only to catch the first URL the popup starts loading.
 * If that URL's host matches the session's home, official forum or forum gate host, it opens in an
 * in-app NewTabWebViewFragment; otherwise it goes to an external app through an ACTION_VIEW
 * intent. It uses the inherited activity field and checkUrlLoading from CommonWebChromeClient.
 */
package com.zalvovan.bnsmw.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.uiview.common.CommonWebChromeClient;
import com.zalvovan.uiview.common.CommonWebViewFrame;

public class BSWebChromeClient extends CommonWebChromeClient {

    public BSWebChromeClient(Activity activity, CommonWebViewFragment fragment, CommonWebViewFrame commonWebViewFrame, UIView.UIViewListener listener) {
        super(activity, fragment, commonWebViewFrame, listener);
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView,
                                  boolean isDialog,
                                  boolean isUserGesture,
                                  Message message){
        Log.v("BSWebChromeClient", "onCreateWindow");
        // This view is never added to a layout; it only gives the transport a target and lets its
        // client see the popup URL.
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                if(currentWebView != null){
                    // When the inherited checkUrlLoading returns true, the URL counts as already
                    // handled and neither branch below runs.
                    if (!checkUrlLoading(currentWebView, url)) {
                        String newUrlHost = Uri.parse(url).getHost();
                        String homeUrlHost = Uri.parse(SessionImpl.getInstance().getUrl("homeUrl")).getHost();
                        String officialForumUrlHost = Uri.parse(SessionImpl.getInstance().getUrl("officialForumUrl")).getHost();
                        String forumGateUrlHost = Uri.parse(SessionImpl.getInstance().getUrl("forumGate")).getHost();

                        // Hosts are compared ignoring case; an opaque URL such as about:blank has
                        // a null host and takes the external-intent branch.
                        if (newUrlHost != null &&
                                (newUrlHost.equalsIgnoreCase(homeUrlHost) ||
                                        newUrlHost.equalsIgnoreCase(officialForumUrlHost) ||
                                        newUrlHost.equalsIgnoreCase(forumGateUrlHost))) {
                            NewTabWebViewFragment newTabWebViewFragment = new NewTabWebViewFragment();
                            newTabWebViewFragment.setArguments(url);
                            newTabWebViewFragment.show(activity);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Skips the launch when the activity is gone or finishing, so no
                            // intent is started from a dying activity.
                            if(activity!= null && !activity.isFinishing()) {
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
                // Runs whether or not currentWebView is null, so the hidden view never renders the
                // popup page itself.
                if(view != null)
                    view.stopLoading();
            }
        });
        if(message != null){
            // message.obj carries the WebViewTransport; sendToTarget delivers the new view to
            // WebView, which then loads the popup URL into it and triggers onPageStarted above.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            message.sendToTarget();
        }

        return true;
    }

}
