/*
 * Handles a WebView's browser-level callbacks. It turns JavaScript alerts and confirms into native
 * dialogs, forwards file-chooser requests to the owning fragment, copies page progress and title
 * into views taken from a layout, and swaps a full-screen custom view in and out. checkUrlLoading
 * does the URL routing: by scheme, host and path it starts deep links, purchases, game dialogs,
 * reward callbacks or external intents, and returns true when it has taken the URL. Pop-up windows
 * opened by pages go into a throwaway WebView whose page starts are sent through checkUrlLoading.
 * The show and hide callbacks share the customView and customViewCallback state.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebChromeClient extends WebChromeClient {

    private static final String TAG = "com.zalvovan.uiview.common.CommonWebChromeClient";

    /**
     * Marker in reward URLs; everything after its first occurrence is treated as the next URL to
     * load.
     */
    private static final String ACTION_STRING = "action=";
    /**
     * Both casings are listed because the reward check uses the case-sensitive String.contains.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    public static final String RUN_URL = "run://";

    /**
     * This and the next scheme are matched as case-sensitive URL prefixes, unlike the other
     * schemes, which use equalsIgnoreCase.
     */
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    /**
     * Titles longer than this many characters are shown as empty.
     */
    private static final int TITLE_MAX_LENGTH = 50;

    /**
     * Used for dialogs, intents and creating pop-up WebViews; the JS dialog callbacks check it for
     * null and finishing state before use.
     */
    protected Activity activity = null;
    /**
     * Only the fragment constructor sets this; with the layout constructor it stays null and file
     * choosers are declined.
     */
    private CommonWebViewFragment fragment = null;

    /**
     * The view fields come from the layout and may each be null; every callback that uses them
     * checks first.
     */
    private ProgressBar progressBar = null;
    private FrameLayout fullScreenView = null;
    private View customView = null;
    private CustomViewCallback customViewCallback = null;

    private TextView titleTextView = null;

    ValueCallback<Uri[]> filePathCallback;
    ValueCallback<Uri> uploadMsg;

    private UIView.UIViewListener uiViewListener = null;

    /**
     * Per-instance id passed into every purchase URI built here.
     */
    private String trackingId;

    public CommonWebChromeClient(Activity activity, CommonWebViewFragment fragment, CommonWebViewFrame layout, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        this.fragment = fragment;

        if (layout != null) {
            progressBar = layout.getProgressBar();
            fullScreenView = layout.getFullScreenView();
            titleTextView = layout.getTitleTextView();
        }
        this.uiViewListener = uiViewListener;
        // A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character
        // 123E4567E89B12D3A456426614174000.
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Leaves fragment null, so onShowFileChooser returns false and the openFileChooser overloads
     * do nothing.
     */
    public CommonWebChromeClient(Activity activity, CommonWebViewLayout layout, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        if (layout != null) {
            progressBar = layout.getProgressBar();
            fullScreenView = layout.getFullScreenView();
            titleTextView = layout.getTitleTextView();
        }
        this.uiViewListener = uiViewListener;
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Swaps in the progress bar and title view of a new layout while keeping the old views'
     * visibility and enabled state. fullScreenView is not replaced, and a new layout lacking a
     * view sets that field to null.
     */
    public void setLayout(CommonWebViewLayout layout) {
        if (layout == null) {
            return;
        }
        ProgressBar tempProgressBar = layout.getProgressBar();
        TextView tempTitleTextView = layout.getTitleTextView();

        // keep the previous state
        if (tempProgressBar != null && progressBar != null) {
            tempProgressBar.setVisibility(progressBar.getVisibility());
            tempProgressBar.setEnabled(progressBar.isEnabled());
        }
        if (tempTitleTextView != null && titleTextView != null) {
            tempTitleTextView.setVisibility(titleTextView.getVisibility());
            tempTitleTextView.setEnabled(titleTextView.isEnabled());
        }

        progressBar = tempProgressBar;
        titleTextView = tempTitleTextView;
    }

    /**
     * Accepts only dotted JavaScript identifiers, so the name can be pasted into a javascript: URL
     * as a call target. "app.onReward" and "$cb_1" pass; "alert(1)", "a..b", "1x" and null fail.
     */
    static boolean isSafeCallbackName(String name) {
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    static boolean isWebUrl(String url) {
        String s = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s);
    }

    protected boolean checkUrlLoading(WebView webView, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);
        boolean overridingLoadUrl = false;

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return overridingLoadUrl;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return overridingLoadUrl;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        // Relative or scheme-less URLs are left to the WebView.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return overridingLoadUrl;
        }
        else {
            // Any URL with the deep-link scheme is consumed from here on, even when its host or
            // path is missing and nothing is started.
            if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
                overridingLoadUrl = true;

                if (TextUtils.isEmpty(host)) {
                    Log.w(TAG, "host is null or empty");
                    return overridingLoadUrl;
                }

                // The path is matched exactly and case-sensitively, so "/Show" falls to the
                // default branch and is only logged.
                if (host.equalsIgnoreCase("nmwebview")) {
                    if (TextUtils.isEmpty(path)) {
                        Log.w(TAG, "path is null or empty");
                        return overridingLoadUrl;
                    }

                    int switchValue = -1;
                    if (path.equals("/show")) {
                        switchValue = 0;
                    }
                    else if (path.equals("/run")) {
                        switchValue = 1;
                    }
                    else if (path.equals("/purchase")) {
                        switchValue = 2;
                    }
                    else if (path.equals("/reward")) {
                        switchValue = 3;
                    }
                    else if (path.equals("/paste")) {
                        switchValue = 4;
                    }

                    switch (switchValue) {
                        case 0:
                            // Example: a /show URL with url=<target> parses the target and hands
                            // it to the deep-link manager unchanged.
                            String urlParam = uri.getQueryParameter("url");
                            Log.d(TAG, "/show url:" + urlParam);
                            if (TextUtils.isEmpty(urlParam)) {
                                Log.d(TAG, "/show url is null or empty");
                                return overridingLoadUrl;
                            }
                            Uri showUri = Uri.parse(urlParam);
                            CommonWebViewDeepLinkManager.startDeepLink(showUri);
                            break;
                        case 1:
                            // The parameter name is lowercase "gamecode"; the game-info URL comes
                            // from the session and the dialog uses the activity as context.
                            String gameCodeParam = uri.getQueryParameter("gamecode");
                            Log.d(TAG, "/run gameCode:" + gameCodeParam);
                            if (TextUtils.isEmpty(gameCodeParam)) {
                                Log.d(TAG, "/run gameCode is null or empty");
                                return overridingLoadUrl;
                            }
                            Context context = activity;

                            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");

                            DialogUtility.showRunorInstallGame(context, gameInfoUrl, gameCodeParam, 0, null);
                            break;
                        case 2:
                            // Builds a purchase deep link from the tracking id and product code;
                            // an empty code stops here but still counts as handled.
                            String propductCode = uri.getQueryParameter("productCode");
                            if (TextUtils.isEmpty(propductCode)) {
                                Log.d(TAG, "/purchase productCode is null or empty");
                                return overridingLoadUrl;
                            }
                            Uri purchaseUri = CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, propductCode);
                            CommonWebViewDeepLinkManager.startDeepLink(purchaseUri);
                            break;
                        case 3:
                            // The listener is told of the reward before and regardless of whether
                            // a valid callback name was supplied.
                            if (uiViewListener != null) {
                                uiViewListener.onRewarded();
                            }
                            // run callback js function
                            String rewardCallback = uri.getQueryParameter("callback");
                            if (isSafeCallbackName(rewardCallback)) {
                                // For callback=app.done this loads "javascript:app.done()" in the
                                // same WebView.
                                webView.loadUrl("javascript:" + rewardCallback + "()");
                            }
                            break;
                        case 4:
                            String clipBoardCallback = uri.getQueryParameter("callback");
                            String clipData = Utils.getClipData(activity);
                            Log.v("clipData", clipData);
                            // Both a valid callback name and non-empty clipboard text are needed.
                            // JSONObject.quote turns He said "hi" into "He said \"hi\"", giving a
                            // call such as javascript:cb("He said \"hi\"").
                            if (isSafeCallbackName(clipBoardCallback) && !TextUtils.isEmpty(clipData)) {
                                // pass the clipboard text as a properly escaped JS string literal
                                webView.loadUrl("javascript:" + clipBoardCallback + "(" + JSONObject.quote(clipData) + ")");
                            }
                            else {
                                Log.w(TAG, "clipData is null or empty");
                            }
                            break;
                        default:
                            Log.w(TAG, "undefined path.");
                            break;
                    }
                }
                else if (host.equalsIgnoreCase("app.event.manager")) {
                    // Passes the whole URI, not a parameter, to the deep-link manager.
                    CommonWebViewDeepLinkManager.startDeepLink(uri);
                    // 현재 팝업뷰를 닫는다.
                    CommonWebView.getInstance().close();
                }
                else {
                    // Any other host gets a close marker and a callback name appended before
                    // starting; with no callback set on the web view, "commonwebview" is used.
                    Uri closeUri = CommonWebViewDeepLinkManager.appendClose(url);

                    String callback = CommonWebView.getInstance().getCallback();
                    if (TextUtils.isEmpty(callback)) {
                        callback = "commonwebview";
                    }
                    closeUri = CommonWebViewDeepLinkManager.appendCallback(closeUri.toString(), callback);

                    CommonWebViewDeepLinkManager.startDeepLink(closeUri);
                }
            }
            else if (scheme.equalsIgnoreCase("intent")) {
                overridingLoadUrl = true;
                Intent intent = null;
                try {
                    // Clearing component and selector means the intent resolves only by action,
                    // data and the browsable category, not by a class named in the URL.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                } catch (URISyntaxException e) {
                    // A malformed intent URL is only logged, yet the method still reports it as
                    // handled.
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    if (intent != null) {
                        // When no app takes the intent, a browser_fallback_url is loaded in this
                        // WebView only if it is http(s); otherwise, if the intent names a package,
                        // its store page is opened.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (!TextUtils.isEmpty(fallbackUrl) && isWebUrl(fallbackUrl)) {
                            webView.loadUrl(fallbackUrl);
                        }
                        else {
                            String packageId = intent.getPackage();
                            if (!TextUtils.isEmpty(packageId)) {
                                String storeUrl = "market://details?id=";
                                Uri storeUri = Uri.parse(storeUrl + packageId);
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUri);
                                activity.startActivity(storeIntent);
                            }
                        }
                    }
                }
            }
            else if (scheme.equalsIgnoreCase("market")) {
                overridingLoadUrl = true;
                try {
                    // market: links are handed to whatever app views them; if none exists the
                    // failure is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
                overridingLoadUrl = true;
                // Only the click host with the /deeplink path does anything; other commonwebview
                // URLs are still consumed silently.
                if (host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
                    String deepLinkUrl = uri.getQueryParameter("url");
                    if (!TextUtils.isEmpty(deepLinkUrl)) {
                        Uri deepLinkUri = Uri.parse(deepLinkUrl);
                        CommonWebViewDeepLinkManager.startDeepLink(deepLinkUri);
                    }
                    else {
                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }
            }
            else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
                overridingLoadUrl = true;
                // Non-click hosts are consumed without action.
                if (host.equals(CLICK_HOST)) {
                    String productCode = uri.getQueryParameter("productCode");
                    Uri purchaseUri = CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                    CommonWebViewDeepLinkManager.startDeepLink(purchaseUri);
                }
            }
            else if (url.contains(RUN_URL)) {
                overridingLoadUrl = true;
                Log.d(TAG, "RUN WINDOW");
                String gameCode = url.substring(RUN_URL.length());
                String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                Context context = activity;
                DialogUtility.showRunorInstallGame(context, gameInfoUrl, gameCode, 0, null);
            }
            else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
                overridingLoadUrl = true;
                Log.d(TAG, "showViewListener. onRewarded");

                if (uiViewListener != null) {
                    uiViewListener.onRewarded();
                }

                int actionStringOffset = url.indexOf(ACTION_STRING);
                if (actionStringOffset > -1) {
                    String substring = url.substring(ACTION_STRING.length() + actionStringOffset);
                    Log.d("shouldOverrideUrlLoading - substring", substring);
                    if (isWebUrl(substring)) {
                        webView.loadUrl(substring);
                    }
                }
                else {
                    overridingLoadUrl = false;
                }
            }
            else {
                // Ordinary web URLs land here and are loaded by the WebView.
                overridingLoadUrl = false;
            }
        }

        return overridingLoadUrl;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Cancelling and returning true resolves the JS alert without showing a dialog on a
        // missing or closing activity.
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // Both OK and back-cancel confirm, so the blocked page script always resumes.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.confirm();
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        } else if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // OK makes JS confirm() return true; the cancel button or back-cancel make it return
        // false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webViewCallback, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.v(TAG, "onShowFileChooser");
        // Returning true hands the duty of invoking filePathCallback to the fragment; without a
        // fragment, false lets the WebView treat the chooser as not shown.
        if (fragment == null) {
            return false;
        }
        fragment.onShowFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    // For Android < 3.0
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        Log.v(TAG, "openFileChooser For Android < 3.0");
        if (fragment != null) {
            fragment.openFileChooser(uploadMsg);
        }
    }

    // For For Android 3.0+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.v(TAG, "openFileChooser For For Android 3.0+");
        if (fragment != null) {
            fragment.openFileChooser(uploadMsg);
        }
    }

    // For For Android 4.1+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.v(TAG, "openFileChooser For For Android 4.1+");
        if (fragment != null) {
            fragment.openFileChooser(uploadMsg);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress, 0 to 100 from the WebView, is applied only while the bar is visible.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");
        // While one custom view is shown, a second request is refused at once by reporting it
        // hidden. With a null callback it falls through and replaces the current view.
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }
        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);
        }
        // Recorded even without a full-screen container so onHideCustomView can still notify the
        // callback.
        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");
        // A hide without a prior show does nothing.
        if (customView == null) {
            return;
        }

        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.GONE);
            fullScreenView.removeView(customView);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        // Clearing customView lets the next onShowCustomView be accepted.
        customView = null;
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        // A throwaway WebView that stands in for the pop-up; it is not added to any layout here.
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (currentWebView != null) {
                    // Routing uses the opener WebView, so javascript: callbacks and fallback URLs
                    // load in the page that opened the pop-up.
                    boolean isUrlLoading = checkUrlLoading(currentWebView, url);
                    if (!isUrlLoading) {
                        Uri uri = Uri.parse(url);
                        String host = uri.getHost();

                        // Hosts of the home, official forum and forum-gate URLs from the session
                        // are kept in-app; any other host goes to an external ACTION_VIEW activity
                        // in a new task.
                        String homeHost = Uri.parse(SessionImpl.getInstance().getUrl("homeUrl")).getHost();
                        String officialForumHost = Uri.parse(SessionImpl.getInstance().getUrl("officialForumUrl")).getHost();
                        String forumGateHost = Uri.parse(SessionImpl.getInstance().getUrl("forumGate")).getHost();

                        if (host != null &&
                                (host.equalsIgnoreCase(homeHost) ||
                                        host.equalsIgnoreCase(officialForumHost) ||
                                        host.equalsIgnoreCase(forumGateHost))) {
                            currentWebView.loadUrl(url);
                        }
                        else {
                            Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (activity != null && !activity.isFinishing()) {
                                activity.startActivity(defaultIntent);
                            }
                        }
                    }
                }
                if (view != null) {
                    // Every page start in the pop-up is stopped, so the pop-up itself never shows
                    // content.
                    view.stopLoading();
                }
            }
        });

        if (resultMsg != null) {
            // Supplying the new WebView through the transport and sending the message is how
            // WebView receives the window; returning true reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // Empty titles, URL-like titles containing "://" and titles over 50 characters are
        // blanked; a title of exactly 50 characters is kept.
        if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > TITLE_MAX_LENGTH) {
            title = "";
        }
        titleTextView.setText(title);
    }
}
