/*
 * Drives the common web view under Robolectric against the stub server, after a real sign-in made
 * in signIn. The tests show a page in the CommonWebViewDialog through CommonWebView.show, and in a
 * CommonWebViewFragment through showPage. They then check the listener calls, the session cookies,
 * a configuration sent through a Parcel, how the page's WebViewClient handles links, and the error
 * view. Work posted to the main looper only runs when idle is called, so each step that opens or
 * closes a view is followed by idle before anything is asserted.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.StubServerRule;
import com.zalvovan.UIView;
import com.zalvovan.commonwebview.R;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.common.CommonWebViewDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    private FragmentActivity activity;
    private Result result;
    private boolean opened;
    private boolean closed;

    /**
     * Selects the "real" zone before the session is made, then signs in; the callback sets result
     * later, so StubServerRule.await polls until it is set, and every test starts signed in.
     */
    @Before
    public void signIn() throws Exception {
        Configuration.setZone("real");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Session.createSession(activity);
        Session.getInstance().signIn(r -> result = r);
        StubServerRule.await(() -> result != null);
        assertTrue(result.isSuccess());
    }

    /**
     * Runs every task posted to the main looper, such as showing or dismissing a dialog and
     * calling the listener.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The WebView is the first child of the container with this id, not the view with the id
     * itself.
     */
    private static WebView webViewOf(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(R.id.nm_common_webview_webview)).getChildAt(0);
    }

    @Test
    public void showOpensTheDialogOnThePageWithTheSessionCookiesAndCloseReachesTheListener() {
        String url = SessionImpl.getInstance().getUrl("homeUrl");
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().setUseControllerBar(true).build();
        CommonWebView.show(url, configuration, new UIView.UIViewListener() {
            public void onOpened() { opened = true; }
            public void onClosed() { closed = true; }
            public void onFailed() { }
            public void onRewarded() { }
        });
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // onOpened must already have run by the time the dialog is showing after idle.
        assertTrue(dialog instanceof CommonWebViewDialog && dialog.isShowing() && opened);
        assertEquals(url, shadowOf(webViewOf(dialog)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookie string is also the failure message, so a failed check shows what
        // CookieManager held for the page URL.
        assertTrue(cookies, cookies.contains("NMGameCode=bnsmw") && cookies.contains("NMPlayerID=" + Session.getInstance().getPlayerID()));

        // The close button reaches onClosed only after idle, and the dialog is dismissed too.
        dialog.findViewById(R.id.nm_common_webview_close).performClick();
        idle();
        assertTrue(closed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aConfigurationPassedThroughAParcelKeepsItsControllerBarAndImmersiveMode() {
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder()
                .setUseControllerBar(true)
                .setControllerBarConfiguration(new CommonWebViewConfiguration.ControllerBarConfiguration(true, true, true, false, false))
                .setUseImmersiveSticky(CommonWebViewConfiguration.ImmersiveMode.USE)
                .build();
        Parcel parcel = Parcel.obtain();
        configuration.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CommonWebViewConfiguration restored = CommonWebViewConfiguration.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Comparing the JSON forms checks every value toJSONObject writes, including the five
        // controller-bar flags and the immersive mode, in one assertion.
        assertEquals(configuration.toJSONObject().toString(), restored.toJSONObject().toString());
    }

    /**
     * Shows a fragment on the activity for url with no further arguments, runs the main looper,
     * and checks that its WebView loaded url before handing the fragment back.
     */
    private CommonWebViewFragment showPage(String url) {
        CommonWebViewFragment fragment = new CommonWebViewFragment();
        fragment.setArguments(url, null);
        fragment.show(activity);
        idle();
        assertEquals(url, shadowOf(fragment.getWebView()).getLastLoadedUrl());
        return fragment;
    }

    @Test
    public void linksOfAPageOpenTheSdkWebViewOrLeaveForTheStore() {
        String url = SessionImpl.getInstance().getUrl("homeUrl");
        WebView webView = showPage(url).getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        String event = SessionImpl.getInstance().getUrl("secondTabUrl");
        // An nmwebview show link whose url parameter is an encoded commonwebview show link, whose
        // own url parameter is the encoded event page; each level is encoded once, so the inner
        // query survives decoding at each step, and the test expects it to open a new dialog on
        // the event page.
        String showLink = "nmbnsmw://nmwebview/show?url=" + Uri.encode("nmbnsmw://commonwebview/show?url=" + Uri.encode(event));
        assertTrue(client.shouldOverrideUrlLoading(webView, showLink));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonWebViewDialog && dialog.isShowing());
        assertEquals(event, shadowOf(webViewOf(dialog)).getLastLoadedUrl());
        dialog.dismiss();

        // A market link is handled by starting an ACTION_VIEW intent with that URI, while the
        // fragment's WebView stays on its first page, as the check after it shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A plain page URL is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, event));
    }

    @Test
    public void aPageErrorShowsTheErrorViewWhoseButtonReloads() {
        String url = SessionImpl.getInstance().getUrl("officialForumUrl");
        CommonWebViewFragment fragment = showPage(url);
        WebView webView = fragment.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View errorView = fragment.getView().findViewById(R.id.bns_webview_error_layout);

        // The error arrives between the page's start and finish, and the views are switched only
        // once the finish is reported.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // The reload button calls WebView.reload once; a later start and finish without an error
        // bring the WebView back and hide the error view.
        fragment.getView().findViewById(R.id.bns_webview_error_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
