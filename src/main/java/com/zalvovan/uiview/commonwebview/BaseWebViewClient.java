/*
 * Intercepts navigations in the WebView and turns special URL forms into native actions. Both
 * shouldOverrideUrlLoading overloads lead into the String version, which tests in a fixed order:
 * run, blank, self, user-id, reward and market prefixes, then intent links for one named app
 * package, then the commonwebshop and run schemes, then click/deeplink URLs. A matched URL returns
 * true so WebView does not load it, and anything else gets the default handling. Game and player
 * data come from the hosting activity, which is cast to
 * CommonWebViewFragment.OnGetContextListener.
 */
package com.zalvovan.uiview.commonwebview;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.DialogUtility;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseWebViewClient extends WebViewClient {
    private static final String TAG = BaseWebViewClient.class.getName();

    public static final String SCHEME_COMMONWEBVIEW = "commonwebview";
    public static final String SCHEME_COMMONWEBSHOP = "commonwebshop";
    public static final String HOST_CLICK = "click";

    public static final String SCHEME_RUN = "run";

    public static final String PATH_DEEPLINK = "/deeplink";

    public static final String WEBVIEW_LINK_RUN = "http://[run]";
    public static final String WEBVIEW_LINK_BLANK = "http://[blankLink]";
    public static final String WEBVIEW_LINK_SELF = "http://[selfLink]";
    public static final String WEBVIEW_LINK_USERID = "http://[userIdLink]";
    public static final String WEBVIEW_LINK_GOOGLE_MARKET = "market://details?id=";
    public static final String WEBVIEW_LINK_REWARD = "http://receiverewardok";

    /**
     * A random UUID with its dashes removed and upper-cased, giving 32 hex characters; it is made
     * once for each client.
     */
    private String trackingId;
    protected Fragment fragment;

    public BaseWebViewClient(Fragment fragment) {
        this.fragment = fragment;
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);

            // Prefixes are tested against this lower-cased copy, but payloads are cut from the
            // original url, so their case is kept.
            String lowerUrl = url.toLowerCase();

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_RUN.toLowerCase())) {
                String packageName = url.substring(BaseWebViewClient.WEBVIEW_LINK_RUN.length());

                CommonWebViewFragment.OnGetContextListener onGetContextListener = (CommonWebViewFragment.OnGetContextListener) fragment.getActivity();
                Set<String> keys = new HashSet<>();
                keys.add("gameInfoUrl");
                Map<String, String> webViewContexts = onGetContextListener.onGet(keys);

                // String.valueOf turns a missing gameInfoUrl into the text "null" rather than a
                // null reference.
                String gameInfoUrl = String.valueOf(webViewContexts.get("gameInfoUrl"));

                DialogUtility.showRunorInstallGame(fragment.getActivity(), gameInfoUrl, packageName, 0, null);

                return true;
            }

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_BLANK.toLowerCase())) {
                String link = url.substring(BaseWebViewClient.WEBVIEW_LINK_BLANK.length());

                // Blank links open outside the WebView through an ACTION_VIEW intent, after
                // checkValidProtocol puts back a missing scheme colon.
                Uri execute = Uri.parse(checkValidProtocol(link));
                startActivity(execute);

                return true;
            }

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_SELF.toLowerCase())) {
                String link = url.substring(BaseWebViewClient.WEBVIEW_LINK_SELF.length());

                // Self links load the repaired payload in this same WebView instead.
                String loadUrl = checkValidProtocol(link);

                if (view != null) {
                    view.loadUrl(loadUrl);
                }

                return true;
            }

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_USERID.toLowerCase())) {
                String link = url.substring(BaseWebViewClient.WEBVIEW_LINK_USERID.length());

                String loadUrl = checkValidProtocol(link);

                CommonWebViewFragment.OnGetContextListener onGetContextListener = (CommonWebViewFragment.OnGetContextListener) fragment.getActivity();
                Set<String> keys = new HashSet<>();
                keys.add("playerID");
                Map<String, String> webViewContexts = onGetContextListener.onGet(keys);

                String playerId = String.valueOf(webViewContexts.get("playerID"));

                // The player id is appended unencoded as userId, joined with & when a query
                // already exists: "host/p?a=1" becomes "host/p?a=1&userId=<id>", and "host/p"
                // becomes "host/p?userId=<id>". A missing id is appended as "null".
                if (loadUrl.contains("?")) {
                    loadUrl = String.format("%s&userId=%s", loadUrl, playerId);
                } else {
                    loadUrl = String.format("%s?userId=%s", loadUrl, playerId);
                }

                if (view != null) {
                    view.loadUrl(loadUrl);
                }

                return true;
            }

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_REWARD.toLowerCase())) {
                // The reward link's action query parameter is loaded as the next URL; with no
                // action, the link is only consumed.
                String action = uri.getQueryParameter("action");

                if (!TextUtils.isEmpty(action)) {
                    view.loadUrl(action);
                }

                return true;
            }

            if (lowerUrl.startsWith(BaseWebViewClient.WEBVIEW_LINK_GOOGLE_MARKET.toLowerCase())) {
                // Market links are handed to whichever installed app handles them.
                startActivity(uri);

                return true;
            }

            if (url != null && (url.contains("intent://") && url.contains("jp.naver.line.android"))) {
                if (fragment != null) {

                    Activity activity = fragment.getActivity();
                    Log.d(TAG, "activity : " + fragment.getActivity());

                    if (activity != null) {
                        PackageManager pm = activity.getPackageManager();

                        Intent appIntent = pm.getLaunchIntentForPackage("jp.naver.line.android");

                        if (appIntent == null) {
                            Uri marketUri = Uri.parse("market://details?id=jp.naver.line.android");

                            startActivity(marketUri);

                            return true;
                        }

                        Intent messageIntent = null;

                        try {
                            new Intent();
                            // URI_INTENT_SCHEME parses the whole intent URI form; a
                            // URISyntaxException leaves messageIntent null.
                            messageIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "messageIntent : " + messageIntent);

                        String message = messageIntent != null ? messageIntent.getDataString() : null;

                        if (message != null) {
                            message = message.replace("intent://msg/text/", "line://msg/text/");

                            Log.d(TAG, "message : " + message);

                            Uri messageUri = Uri.parse(message);

                            Log.d(TAG, "messageUri : " + messageUri);

                            startActivity(messageUri);

                            return true;
                        }
                    } else {
                        Log.d(TAG, "activity is null.");
                    }
                } else {
                    Log.d(TAG, "fragment is null.");
                }
            }

            String scheme = null;
            String host = null;
            String path = null;

            if (uri != null) {
                scheme = uri.getScheme();
                host = uri.getHost();
                path = uri.getPath();
            }

            // Only the click host of commonwebshop stops here; other hosts of that scheme go on to
            // the checks below.
            if (!TextUtils.isEmpty(scheme)) {
                if (scheme.equalsIgnoreCase(BaseWebViewClient.SCHEME_COMMONWEBSHOP)) {
                    if (!TextUtils.isEmpty(host) && host.equalsIgnoreCase(BaseWebViewClient.HOST_CLICK)) {
                        // Shop click links are consumed without further handling
                        return true;
                    }
                } else if (scheme.equalsIgnoreCase(BaseWebViewClient.SCHEME_RUN)) {
                    if (!TextUtils.isEmpty(host)) {
                        CommonWebViewFragment.OnGetContextListener onGetContextListener = (CommonWebViewFragment.OnGetContextListener) fragment.getActivity();
                        Set<String> keys = new HashSet<>();
                        keys.add("gameInfoUrl");
                        Map<String, String> webViewContexts = onGetContextListener.onGet(keys);

                        String gameInfoUrl = String.valueOf(webViewContexts.get("gameInfoUrl"));

                        DialogUtility.showRunorInstallGame(fragment.getActivity(), gameInfoUrl, host, 0, null);
                    }

                    return true;
                }
            }

            if (!TextUtils.isEmpty(host) && host.equalsIgnoreCase(BaseWebViewClient.HOST_CLICK)) {
                if (!TextUtils.isEmpty(path) && path.equalsIgnoreCase(BaseWebViewClient.PATH_DEEPLINK)) {
                    String deepLink = uri.getQueryParameter("url");

                    if (!TextUtils.isEmpty(deepLink)) {
                        Uri deepLinkUri = Uri.parse(deepLink);

                        startDeepLink(deepLinkUri);
                    }

                    return true;
                }
            }
        }

        // Unmatched, empty or null URLs get WebView's default decision.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload reuses the string logic, so both entry points behave alike.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        super.onPageFinished(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures reach the older callback; errors for subresources such as
        // images stop here.
        if(request.isForMainFrame()) onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    private String checkValidProtocol(String toLoadUrl) {
        if (!TextUtils.isEmpty(toLoadUrl)) {
            Pattern pattern = Pattern.compile("https{0,1}");
            Matcher findObj = pattern.matcher(toLoadUrl);

            String scheme = null;

            if (findObj.find()) {
                scheme = findObj.group();
            }

            if (!TextUtils.isEmpty(scheme)) {
                if (scheme.equals("http") && !toLoadUrl.startsWith("http:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("http", "http:");
                } else if (scheme.equals("https") && !toLoadUrl.startsWith("https:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("https", "https:");
                }
            }
        }

        return toLoadUrl;
    }

    /**
     * Opens uri with ACTION_VIEW from the fragment's activity. It does nothing when there is no
     * activity, and a missing handler is only logged.
     */
    private void startActivity(Uri uri) {
        try {
            Activity activity = fragment.getActivity();

            if (activity != null) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        uri);
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like startActivity, but adds FLAG_ACTIVITY_NEW_TASK so the deep-link target starts in its
     * own task.
     */
    private void startDeepLink(Uri uri) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        try {
            Activity activity = fragment.getActivity();

            if (activity != null) {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
