/*
 * Turns URLs that a WebView is about to load into in-app actions when their scheme matches the
 * deep-link scheme and their host is "nmwebview". These actions include showing the login
 * fragment, opening a URL in a full or partial web-view fragment, opening forum or guild pages,
 * and handing a URL to an external activity. shouldOverrideUrlLoading passes every URL to
 * checkUrlLoading, whose boolean tells the WebView whether the load was consumed. Several branches
 * cast the inherited activity to MainActivity, so the client only works while attached to that
 * activity. URLs of other schemes go to CommonWebViewClient.
 */
package com.zalvovan.bnsmw.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.bnsmw.MainActivity;
import com.zalvovan.bnsmw.R;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.common.CommonWebViewClient;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewFrame;

import java.util.List;

/**
 * Keeps no state of its own apart from TAG; the activity checked throughout is inherited from
 * CommonWebViewClient.
 */
public class BSWebViewClient extends CommonWebViewClient {
    private static final String TAG = BSWebViewClient.class.getCanonicalName();

    public BSWebViewClient(Activity activity, CommonWebViewFrame commonWebViewFrame, CommonWebViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, commonWebViewFrame, configuration, listener);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        /*
            Webview Event (scheme 은 CommonWebViewDeepLinkManager.getScheme(), host 는 nmwebview)
            1. 로그인 이동 /login
            2. 새창열기 /newtab?url="targetUrl"
            3. 포럼열기 /forum
            4. 길드커뮤니티 /guild
        */
        Log.d("BSWebViewClient", "shouldOverrideUrlLoading : "+ url);
        // Returning true stops the WebView from loading the URL itself, while false lets the load
        // go ahead.
        return checkUrlLoading(webView, url);
    }

    private boolean checkUrlLoading(WebView webView, String url) {
        // An empty URL is not consumed, so the WebView handles it normally.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        // Scheme, Host, Path 가 있는지 확인
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);
        // A string without a scheme, such as a relative path, is left for the WebView to load.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Once the scheme matches, every branch below returns true, so such URLs are never loaded
        // by the WebView, even when the host or path is missing or unknown.
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/login":
                        if (activity != null) {
                            ((MainActivity) activity).replaceLoginFragment();
                        }
                        return true;
                    case "/newtab":
                        if (activity != null) {
                            // The target is read from the "url" query parameter and passed through
                            // Uri.decode before the partial fragment is shown.
                            String targetUrl = Uri.decode(Uri.parse(url).getQueryParameter("url"));
                            showPartialWebView(activity, targetUrl);
                        }
                        // Each break falls through to the return true after the switch, so the URL
                        // is still consumed.
                        break;
                    case "/forum":
                        if (activity != null) {
                            // The session value under "officialForumUrl" is used when present, and
                            // the fixed address only replaces a null value, not an empty one.
                            String forumUrl = SessionImpl.getInstance().getUrl("officialForumUrl");
                            if (forumUrl==null) {
                                forumUrl = "https://forum.example/game";
                            }
                            showWebView(activity, forumUrl);
                        }
                        break;
                    case "/guild":
                        if (activity != null) {
                            // A guild page needs a logged-in user; otherwise the login fragment is
                            // shown instead.
                            if (((MainActivity)activity).checkLogin()) {

                                String guildId = ((MainActivity) activity).getGuildId();
                                // With an empty guild id the alert is shown. Otherwise the id is
                                // appended directly to the base, so ".../groups/" plus "123" gives
                                // ".../groups/123".
                                if (guildId.isEmpty()) {
                                    showAlert(activity);
                                } else {
                                    String guildUrl = SessionImpl.getInstance().getUrl("guildForumUrl");
                                    if(guildUrl == null) {
                                        guildUrl = "https://forum.example/groups/";
                                    }
                                    guildUrl = guildUrl + guildId;
                                    showWebView(activity, guildUrl);
                                }
                            } else {
                                ((MainActivity)activity).replaceLoginFragment();
                            }
                        }
                        break;
                    case "/facebook":
                        if (activity != null) {
                            // The page opens in an external activity only if one resolves the
                            // intent; when none does, nothing happens and the URL is still
                            // consumed.
                            String url2 = SessionImpl.getInstance().getUrl("officialFacebookURL");
                            if(url2 == null) {
                                url2 = "https://m.facebook.com/examplegame/";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                            PackageManager packageManager = activity.getPackageManager();
                            if (intent.resolveActivity(packageManager) != null) {
                                activity.startActivity(intent);
                            }
                        }
                        break;
                    case "/youtube":
                        if (activity != null) {
                            // The session value is used as is, with no fallback, and is handed to
                            // an external activity in the same way as in /facebook.
                            String youtubeUrl = SessionImpl.getInstance().getUrl("youtubeChannelCode");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                            PackageManager packageManager = activity.getPackageManager();
                            if (intent.resolveActivity(packageManager) != null) {
                                activity.startActivity(intent);
                            }
                        }
                        break;
                    case "/window":
                        if (activity != null) {
                            // Same parameter handling as /newtab, but the URL opens in the full
                            // NewTabWebViewFragment instead of the partial one.
                            String targetUrl = Uri.decode(Uri.parse(url).getQueryParameter("url"));
                            showWebView(activity, targetUrl);
                        }
                        break;
                    case "/browser":
                        if (activity != null) {
                            String targetUrl = Uri.decode(Uri.parse(url).getQueryParameter("url"));
                            // A missing or empty parameter is logged, and the break still leads to
                            // return true, so nothing loads.
                            if (TextUtils.isEmpty(targetUrl)) {
                                Log.w(TAG, "url parameter is null or empty");
                                break;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            PackageManager packageManager = activity.getPackageManager();
                            if (intent.resolveActivity(packageManager) != null) {
                                activity.startActivity(intent);
                            }
                        }
                        break;
                    default :
                        // Unknown paths are consumed without any action.
                        Log.w(TAG, "undefined path.");
                        break;
                }
                return true;
            }
            // A matching scheme with any host other than "nmwebview" is also swallowed.
            return true;
        }

        // Reached only when the scheme is not the deep-link scheme. This is a plain substring
        // test, so the literal text anywhere in the URL, even inside a query value, triggers the
        // login fragment.
        if (url != null && url.contains("nmbnsmkrw://nmwebview/login")) {
            if (activity != null) {
                ((MainActivity) activity).replaceLoginFragment();
            }
            return true;
        }
        // Every other URL is left to the shared CommonWebViewClient behaviour.
        return super.shouldOverrideUrlLoading(webView, url);
    }
    /**
     * Each call creates a new fragment that receives the URL and shows itself on the given
     * activity.
     */
    private void showWebView(Activity activity, String url){
        NewTabWebViewFragment newTabWebViewFragment = new NewTabWebViewFragment();
        newTabWebViewFragment.setArguments(url);
        newTabWebViewFragment.show(activity);

    }
    /**
     * Same as showWebView, but shows the partial fragment and passes true as its second argument.
     */
    private void showPartialWebView(Activity activity, String url){
        PartialWebViewFragment partialWebViewFragment = new PartialWebViewFragment();
        partialWebViewFragment.setArguments(url, true);
        partialWebViewFragment.show(activity);
    }

    /**
     * Asks MainActivity whether the package is installed. If it is, the package's launch intent is
     * given the session's YouTube URL, or the fixed channel address when that is null, as data. If
     * no activity can then take the intent, or the package is absent, the URL opens in the in-app
     * web view instead.
     */
    private void isAppInstalled(String targetApp) {
        if(activity == null){
            return;
        }
        String youtubeUrl = SessionImpl.getInstance().getUrl("youtubeChannelCode");
        String packageName = targetApp;
        if(youtubeUrl == null){
            youtubeUrl = "https://www.youtube.com/channel/CHANNEL_ID";
        }

        if (((MainActivity) activity).appInstalledOrNot(packageName)) {
            Intent myIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            myIntent.setData(Uri.parse(youtubeUrl));

            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(myIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // True when queryIntentActivities found at least one activity that matches with
            // MATCH_DEFAULT_ONLY.
            boolean isIntentSafe = activities.size() > 0;
            Log.i(TAG,"isIntentSafe : "+isIntentSafe);
            if(isIntentSafe) {
                activity.startActivity(myIntent);
            }else{
                showWebView(activity,youtubeUrl);
            }
            Log.i("isAppInstalled", "Application is already installed.");
        } else {
            showWebView(activity,youtubeUrl);
            Log.i("isAppInstalled", "Application is not currently installed.");
        }
    }

    /**
     * Shows the guild-community error message with a confirm button whose listener is empty, so
     * pressing it only closes the dialog.
     */
    private void showAlert(Activity activity){
        if(activity == null){
            return;
        }
        // Showing a dialog on an activity that is finishing can fail, so the alert is skipped in
        // that case.
        if(!activity.isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(R.string.forum_guild_community_error_message);
            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            alertDialog.create().show();
        }
    }
}
