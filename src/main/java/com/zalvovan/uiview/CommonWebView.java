/*
 * Shows a web page in a dialog on the current activity, either from the static show calls or from
 * deep links with the paths /show, /close and /callback. Both routes end in showDialog, which
 * posts to the main looper, sets the session cookies, builds a CommonWebViewDialog and stores it
 * in the single instance held by the lazy holder class. That instance keeps the open dialog, the
 * caller's wrapped listener and the callback value taken from a deep link. The host's resume,
 * pause, destroy and configuration callbacks reach the dialog only while it is showing. The static
 * show skips a page whose saved date equals today and reports it as closed.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.commonwebview.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink {
    private static final String TAG = CommonWebView.class.getName();
    /**
     * Static, so every caller sees the type last passed to setLocation.
     */
    public static int COMMON_WEBVIEW;

    /* UIVIEW Method */
    @Override
    public void setLocation(int uiviewType, int location) {
        // The location argument is ignored; only the type is kept.
        COMMON_WEBVIEW = uiviewType;
    }

    /**
     * A URL cannot be given through this entry point, so it always fails, calling onFailed when a
     * listener is present.
     */
    @Override
    public void show(int location, @Nullable UIView.UIViewListener listener) {
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void close() {
        // Closes only a dialog that exists and is visible; a hidden dialog is left alone.
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.close();
        }
    }
    /* UIVIEW Method */

    /* LIFECYCLE_CALLBACK Method */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    /**
     * Same visibility guard as close, so the field keeps its reference after destroy.
     */
    @Override
    public void onDestroy() {
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int type) {

    }
    /* LIFECYCLE_CALLBACK Method */

    private void showAlertDialog(Activity activity, String error) {
        // Only Resources.NotFoundException from the string lookups is caught; the message is the
        // localized error text followed by the code in brackets, such as "... [-5010100]".
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String dialogMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_confirm"));
            builder.setMessage(dialogMessage + " [" + error + "]");
            builder.setPositiveButton(confirm, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        // The activity is checked before the uri, so with no activity even a null uri is only
        // logged.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5010100");
            return;
        }

        String path = uri.getPath();

        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5010101");
            return;
        }

        // Paths are matched exactly, so "/show/" falls through to the default alert.
        switch (path) {
            case "/show": {
                String url = uri.getQueryParameter("url");
                final String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show url: " + url + ", callback: " + callback + ", close: " + close);
                if (TextUtils.isEmpty(url)) {
                    Log.w(TAG, "url is null or empty.");
                    showAlertDialog(activity, "-5011002");
                    return;
                }
                // Stored before the dialog opens so getCallback returns it while the page is
                // displayed; this listener's onClosed or a /close deep link clears it.
                callbackKit = callback;

                // The close deep link starts at once, before the dialog is shown, not when it
                // closes.
                if (!TextUtils.isEmpty(close)) {
                    Log.d(TAG, "start close deeplink.");
                    CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCloseUri(close));
                }

                // This route uses the default configuration, skips the today check and leaves
                // savedListener untouched, so a later /callback reaches the listener of an earlier
                // static show, not this one.
                CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();

                showDialog(activity, url, configuration, new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        Log.d(TAG, "onDeepLink CommonWebView Opened");
                    }

                    @Override
                    public void onClosed() {
                        Log.d(TAG, "onDeepLink CommonWebView Closed");
                        // The callback deep link runs only on close, and only when the query had a
                        // callback value.
                        if (!TextUtils.isEmpty(callback)) {
                            Log.d(TAG, "start callback deeplink.");
                            CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCallbackUri(callback));
                        }
                        callbackKit = null;
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onDeepLink CommonWebView Failed");
                    }

                    @Override
                    public void onRewarded() {
                        Log.d(TAG, "onDeepLink CommonWebView Rewarded");
                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getRewardedUri());
                    }
                });
                break;
            }

            case "/close": {
                if(commonWebViewDialog != null) {
                    // Dismisses without a visibility check and without clearing the field.
                    commonWebViewDialog.dismiss();
                }
                callbackKit = null;
                break;
            }

            case "/callback": {
                // Calls the saved wrapper's onClosed, which clears savedListener and callbackKit
                // and notifies the caller; the dialog itself stays open. A second /callback does
                // nothing because savedListener is then null.
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            }

            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5010102");
                break;
        }
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion stores VERSION when it differs, so the log is sent once per version change.
        if (isNewVersion(context)) {
            CommonWebViewLog.sendNewVersion("CommonWebView", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Compared with the stored version in isNewVersion and printed by the constructor.
     */
    public static final String VERSION = "1.4.1.4007.3";

    /* 계속되는 콜백 처리를 하기 위한 값 */
    private String callbackKit;
    private CommonWebViewDialog commonWebViewDialog;

    /**
     * Set by the static show and cleared by its wrapper's onClosed; the /callback deep link reads
     * it.
     */
    private UIView.UIViewListener savedListener;

    public String getCallback () {
        return callbackKit;
    }

    /**
     * Builds a default configuration and delegates, so the call is logged twice, once with each
     * parameter set.
     */
    public static void show(String url, final UIView.UIViewListener uiViewListener) {
        String message = "Parameters";
        message += "\nurl : " + url;
        message += "\nlistener : " + uiViewListener;
        Log.APICalled("void CommonWebView.show()", message);
        Log.d(TAG, message);

        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();

        show( url, configuration, uiViewListener);
    }

    public static void show(String url, CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        String message = "Parameters";
        message += "\nurl : " + url;
        message += "\nconfiguration : " + configuration;
        message += "\nlistener : " + uiViewListener;
        Log.APICalled("void CommonWebView.show()", message);
        Log.d(TAG, message);

        // Without a current activity nothing is shown and the caller gets onFailed.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }
        /**
         * 오늘날짜와 저장되어있는 날짜 비교해서 같으면 안띄움
         */
        String saveDate = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        // Dates are formatted as eight digits (year, month, day) and compared as strings with the
        // value stored for this exact url.
        SimpleDateFormat fommater = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String today = fommater.format(new Date());
        // A skipped page is reported through onClosed, not onFailed, and no wrapper is installed.
        if (saveDate.equals(today)){
            Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Forwards each event to the caller when present; onClosed first resets the shared
        // listener and callback so a later /callback does nothing.
        UIView.UIViewListener uiViewListenerWrapper = new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                getInstance().savedListener = null;
                getInstance().callbackKit = null;
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            }

            @Override
            public void onRewarded() {
                if (uiViewListener != null) {
                    uiViewListener.onRewarded();
                }
            }
        };
        // Saved before the dialog is posted, so a /callback arriving while the dialog is up can
        // report the close.
        getInstance().savedListener = uiViewListenerWrapper;
        getInstance().showDialog(activity, url, configuration, uiViewListenerWrapper);
    }

    private void showDialog(final Activity activity, final String url, final CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        // Posting to the main looper runs dialog creation on the UI thread whatever thread called
        // show, so show returns before the dialog exists.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int uiViewTheme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;
                SessionImpl session = SessionImpl.getInstance();
                Map<String, String> cookieMap = session.getCommonCookies();
                // Cookies are set before the finishing check, so they are applied even when no
                // dialog is shown.
                CookieHelper.setZalvovanCookies(activity, cookieMap);

                // A finishing activity ends the request with no listener callback at all.
                if (activity.isFinishing()) return;

                CommonWebView plugin = CommonWebView.getInstance();
                // The new dialog is kept so close and the lifecycle callbacks can reach it.
                plugin.commonWebViewDialog = new CommonWebViewDialog(activity, uiViewTheme, url, configuration, uiViewListener);
                plugin.commonWebViewDialog.show();
                if (uiViewListener != null) {
                    // onOpened is fired right after show() is called on the dialog.
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Has a side effect: when the stored version differs it is overwritten with VERSION before
     * returning true, so the next call returns false.
     */
    boolean isNewVersion(Context context) {
        String version = CommonWebViewDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            CommonWebViewDataManager.setVersion(context, VERSION);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Private, so the holder class creates the only instance; the version is printed once when
     * that happens.
     */
    private CommonWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    public static CommonWebView getInstance() {
        return CommonWebView.CommonWebViewHolder.instance;
    }

    /**
     * Not loaded until getInstance first reads it, so the instance is created lazily and only once
     * under class-initialization rules.
     */
    private static class CommonWebViewHolder {
        static final CommonWebView instance = new CommonWebView();
    }
}
