/*
 * Shows a queue of promotion entries in one dialog, one at a time. Each entry is either a remote
 * page in a WebView or a cached HTML file whose img and link tags are rebuilt as native tappable
 * ImageViews. The constructor drops entries that were hidden for today, belong to another
 * location, lack image files or would not fit the heap, then sorts the rest by descending
 * priority. open() checks that something can be shown and shows the dialog; onCreate builds every
 * view and displays the last entry, and each close() advances toward index 0 until the final close
 * cancels the dialog. Page loads, link taps and closes share currentUrl, views, errorUrls and the
 * bitmap lists, and send click, impression and close logs.
 */
package com.zalvovan.uiview.promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.AttributionNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.Promotion;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDialog extends ZalvovanDialog {
    private final static String TAG = PromotionDialog.class.getName();

    private Activity activity;
    private Context context;

    private View mainView;
    private View bottomView;

    private TextView doNotShowTodayTextView;
    private CheckBox checkBox;

    private LinearLayout imageViewLayout;

    private Button closeWebViewButton;

    /**
     * Indexed like showUrls. Only web entries without cached HTML get a WebView here; the other
     * slots stay null, so every access checks for null first.
     */
    private View[] views; // 모바일 공지, 마케팅 webview를 모두 포함 할 수 있는 array

    private FrameLayout linkWebViewFrameLayout;
    /**
     * One extra WebView shared by all entries; it opens links tapped on image entries inside the
     * dialog, and close() blanks and hides it.
     */
    private WebView linkWebView;

    private FrameLayout webViewFrameLayout;

    private View errorView;

    private UIView.UIViewListener uiViewListener;

    /**
     * Location code this dialog was built for. Only entries whose webViewLoc (default 0) equals it
     * are kept, and it is passed to the click and close logs.
     */
    private int webViewLocation = 0;
    /**
     * Number of entries closed so far. The entry on screen is showUrls.get(size - 1 -
     * currentrlOrder), so display runs from the end of the list toward index 0.
     */
    private int currentrlOrder = 0;

    /**
     * After construction this list is sorted by descending priority, and its last element is shown
     * first.
     */
    private ArrayList<JSONObject> showUrls = new ArrayList<JSONObject>();
    /**
     * Entry on screen. Logs, the ad key and cache file lookups all read it, so it must be switched
     * before those calls run for the next entry.
     */
    private JSONObject currentUrl = new JSONObject();

    /**
     * Parallel lists filled in the same loop pass, so index i in each refers to the same image;
     * resizeImageView depends on that pairing.
     */
    private ArrayList<Bitmap> currentBitmap = new ArrayList<Bitmap>();
    private ArrayList<ImageView> currentImageView = new ArrayList<ImageView>();

    /**
     * fileUrl values whose page load ended in an error; moveWebViewFirst reloads an entry's URL
     * when it finds it listed here.
     */
    private List<String> errorUrls = new ArrayList<String>();

    /**
     * Margins of 5% of the display on each side, set only when not full screen. Image widths
     * subtract twice the width margin.
     */
    private int widthMargin = 0;
    private int heightMargin = 0;

    /**
     * Display size in pixels, refreshed by getFirstHeapSizeCheckResult and onCreate, and used as
     * the divisor when bitmap sample sizes are picked.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;

    private boolean isFullScreen = true;
    private LinearLayout loadingLayout;
    /**
     * WebViews whose current load reported an error. onPageStarted clears a view's mark and
     * onPageFinished reads it to choose between the error view and the page.
     */
    private List<WebView> errorWebViews = new ArrayList<WebView>();

    /**
     * Set by the final close, so later close calls, from the back key or a layout callback,
     * neither log nor notify the listener again.
     */
    private boolean closeCallbackFlag = false;
    /**
     * Sample size stored by the latest checkHeapSize call; getImageViewData reads it right after
     * that call when it decodes the bitmap.
     */
    private int bitmapSamplingValue = 1;

    private String gameUrl;
    private String playerID;

    /**
     * Builds showUrls from the caller's list. An entry is skipped when the date saved for its
     * fileUrl is today, or when its webViewLoc differs. An image entry whose cached HTML names a
     * missing image file is also skipped, and its HTML and temp download are deleted. The kept
     * entries are sorted by descending priority, and image entries that fail the local heap
     * estimate are then removed.
     */
    public PromotionDialog(Activity activity, int webViewLocation, int theme, ArrayList<JSONObject> showUrls, String gameUrl, String playerID, UIView.UIViewListener uiViewListener) {
        super(activity, theme);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.uiViewListener = uiViewListener;
        this.gameUrl = gameUrl;
        this.webViewLocation = webViewLocation;
        this.showUrls.clear();
        this.playerID = playerID;

        for(JSONObject url : showUrls) {
            // 금일 날짜 하루동안 보지 않기 날짜 체크
            if (!PromotionDataManager.loadTransactions(context, url.optString("fileUrl")).equals(
                            new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()))) {

                // 해당 전면광고가 지금 팝업의 웹뷰 위치가 맞는지 체크
                if (webViewLocation == url.optInt("webViewLoc", 0)) {
                    // An entry with no cached HTML stays valid at this point; an image entry in
                    // that state is dropped later by the heap check, and a web entry is loaded
                    // from the network.
                    boolean isValid = true;
                    {

                        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(url));
                        if (!TextUtils.isEmpty(fileData)) {
                            // if check image view, then check url
                            if (url.optString("webViewTypeCd").equals("0")) {
                                if (!checkImageViewData(fileData)) {
                                    isValid = false;
                                }
                            }

                            // Removes both the cached HTML and its partly downloaded temp copy, so
                            // neither is left on disk for this fileUrl.
                            if (isValid == false) {
                                File file = new File(context.getFilesDir(), getFileNameFromUrl(url));
                                file.delete();
                                File temp_file = new File(context.getFilesDir(), getTempFileNameFromUrl(url));
                                temp_file.delete();
                            }
                        }

                    }
                    if (isValid) {
                        this.showUrls.add(url);
                    }
                }
            }
        }

        // priority 내림차순
        Collections.sort(this.showUrls, new priorityCompare());

        // Here showUrls is the constructor parameter, which hides the field, so the loop walks the
        // caller's unfiltered list. Removing an entry that is not in this.showUrls has no effect.
        if (showUrls.size() != 0) {
            List<JSONObject> deleteList = new ArrayList<JSONObject>();
            for (int i = 0; i < showUrls.size(); i++) {
                if (true == showUrls.get(i).optString("webViewTypeCd").equals("0")) {
                    String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(showUrls.get(i)));
                    // getFirstHeapSizeCheckResult returns false for empty file data, so image
                    // entries without cached HTML are dropped here too; it also refreshes
                    // displayWidth and displayHeight.
                    if (false == getFirstHeapSizeCheckResult(fileData)) {
                        deleteList.add(showUrls.get(i));
                    }
                }
            }
            for (int i = 0; i < deleteList.size(); i++) {
                this.showUrls.remove(deleteList.get(i));
            }
        }
    }


    /**
     * Called when the dialog is starting.
     */
    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Needs a non-empty showUrls, which open() checks before showing. The first entry
        // displayed is the last one, the lowest priority after the descending sort.
        super.onCreate(savedInstanceState);

        {
            // priority 값이 가장 작은 항목 - 가장 마지막에 위치
            currentUrl = showUrls.get(showUrls.size() - 1);
        }

        // setSubScreenWindowParams overwrites the window flags, so it sets hardware acceleration
        // again after its own change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (!isFullScreen) {
            setSubScreenWindowParams();
        }

        setContentView(Utils.getResourceId(activity, "layout", "nm_promotion_view"));

        mainView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_layout"));
        bottomView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_bottom_layout"));

        FrameLayout.LayoutParams mainViewLayoutParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        if(!isFullScreen) {
            // On a 1080x1920 display the 5% rule gives margins of 54 and 96 pixels.
            widthMargin = (int) (displayWidth * 0.05);
            heightMargin = (int) (displayHeight * 0.05);
            mainViewLayoutParams.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
        }

        mainView.setLayoutParams(mainViewLayoutParams);

        imageViewLayout = (LinearLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_imageview_layout"));
        imageViewScrollView = (ScrollView) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_scrollview"));
        loadingLayout = (LinearLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_loading"));

        checkBox = (CheckBox) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_checkbox"));
        // Ticking the box closes the entry on screen. CheckBox changes its checked state before
        // onClick runs, so processDoNotShowToday sees it ticked and saves today's date for this
        // entry.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close();
            }
        });

        doNotShowTodayTextView = (TextView) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_textview"));

        int orientation = activity.getResources().getConfiguration().orientation;
        // Larger label text only for full-screen portrait.
        if(true==isFullScreen && Configuration.ORIENTATION_PORTRAIT == orientation) {
            doNotShowTodayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        closeWebViewButton = (Button) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_closebutton"));
        closeWebViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close();
            }
        });

        // "오늘은 그만보기" 표시 여부, 기본값은 Y
        if(currentUrl.optString("todayEnableFlag", "Y").equals("N")) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            bottomView.setVisibility(View.INVISIBLE);
        }

        errorView = findViewById(Utils.getResourceId(activity, "id", "nm_promotion_error_layout"));

        // One client shared by every entry WebView and by linkWebView. It turns special
        // pseudo-URLs in pages into actions and tracks which views failed to load.
        WebViewClient webViewClient = new WebViewClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);

                // Priority 0 marks a cross-promotion entry, and any navigation in it also reports
                // an app click.
                if (isCrossPromotionView()) {
                    sendAppClick();
                }

                // Slot in views for the entry on screen: with 3 entries and one closed it is (3 -
                // 1) - 1 = 1.
                int index = (showUrls.size() - 1) - currentrlOrder;
                if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
                    if (uiViewListener != null) {
                        uiViewListener.onRewarded();
                    }

                    // action= 뒤의 url 을 다시 로드
                    int startIndex = url.indexOf("action=");
                    if (startIndex > -1) {
                        String reloadUrl = url.substring(7 + startIndex);
                        Log.v(TAG, "reload url : " + reloadUrl);
                        if (isWebUrl(reloadUrl)) {
                            view.loadUrl(reloadUrl);
                        }
                    }

                    return true;
                }

                if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
                    Log.d(TAG, "RUN WINDOW");
                    sendClickLog();

                    String redirectUrl = url.substring(12);
                    // Hands the rest of the URL, gameUrl and the ad key to the run-or-install
                    // dialog, with close() as the callback it may run.
                    DialogUtility.showRunorInstallGame(activity, gameUrl, redirectUrl, getAdKey(), new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                    return true;
                }

                if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                    Log.d(TAG, "NEW WINDOW");
                    sendClickLog();

                    String redirectUrl = url.substring(18);
                    redirectUrl = checkValidProtocol(redirectUrl);

                    // Opens the target outside the dialog through an ACTION_VIEW intent; the
                    // dialog stays on the current entry.
                    startActivityFromUrl(redirectUrl);
                    return true;
                }

                if (url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
                    Log.d(TAG, "USERID WINDOW");
                    sendClickLog();

                    String redirectUrl = url.substring(19);
                    redirectUrl = checkValidProtocol(redirectUrl);

                    if (redirectUrl.contains("?")) {
                        redirectUrl = redirectUrl + "&userId=" + playerID;
                    } else {
                        redirectUrl = redirectUrl + "?userId=" + playerID;
                    }

                    // Loads into the views slot of the entry on screen rather than into the view
                    // that raised the event. That slot is null for entries shown from cached HTML.
                    if (views[index] != null && isWebUrl(redirectUrl)) {
                        ((WebView) views[index]).loadUrl(redirectUrl);
                    }

                    return true;
                }

                if (url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                    Log.d(TAG, "CURRENT WINDOW");
                    sendClickLog();

                    String redirectUrl = url.substring(17);
                    redirectUrl = checkValidProtocol(redirectUrl);

                    if (views[index] != null && views[index] instanceof WebView && isWebUrl(redirectUrl)) {
                        ((WebView) views[index]).loadUrl(redirectUrl);
                    }
                    return true;
                }
                if (url.contains("couponInput") || url.contains("couponinput")) {
                    // Passes the clipboard text to the page's inputApply JavaScript function.
                    // Returning true cancels the navigation itself.
                    String clipData = Utils.getClipData(activity);

                    Log.v("clipData", clipData);
                    if (!TextUtils.isEmpty(clipData)) {
                        // 클립보드 내용을 JavaScript 문자열 리터럴로 이스케이프
                        String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        view.loadUrl("javascript:inputApply('" + escapedClipData + "')");
                    } else {
                        Log.w(TAG, "clipData is null or empty");
                    }
                    return true;
                }
                // A navigation to the entry's own fileUrl is not counted as a click; any other URL
                // that reaches this point is logged.
                if (!currentUrl.optString("fileUrl", "").equalsIgnoreCase(url))  {
                    Log.d(TAG, "DEFAULT WINDOW");
                    sendClickLog();
                }
                // Store links open the store through an intent; all other URLs fall through to the
                // default WebView handling.
                if(url.contains("market://details?id=")) {
                    startActivityFromUrl(url);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                // On an error the loading panel is hidden and the main view shown, so the error
                // view can appear when the load finishes.
                if (loadingLayout.getVisibility() != View.GONE) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (mainView.getVisibility() != View.VISIBLE) {
                    mainView.setVisibility(View.VISIBLE);
                }
                errorWebViews.add(view);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                // A new load clears the view's failure mark, so only a failure during the latest
                // load affects onPageFinished.
                errorWebViews.remove(view);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                if (loadingLayout.getVisibility() != View.GONE) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // This view's failure was recorded by onReceivedError during this load. The failed
                // URL is stored so moveWebViewFirst can retry it when its entry comes up.
                if (errorWebViews.contains(view)) {
                    Log.v(TAG, "isErrorViewEnable " + isErrorViewEnable);
                    // The error view appears only for web content; it stays hidden while an image
                    // entry is on screen.
                    if (isErrorViewEnable) {
                        if (errorView.getVisibility() != View.VISIBLE) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    errorUrls.add(url);
                } else {
                    // A successful load reveals the main view and the page and hides any error
                    // view left from an earlier failure.
                    if (mainView.getVisibility() == View.INVISIBLE) {
                        mainView.setVisibility(View.VISIBLE);
                    }
                    if (view.getVisibility() == View.INVISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }

                super.onPageFinished(view, url);
            }
        };

        linkWebViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_link_webview_framelayout"));

        // Created in code with the same settings and client as the entry WebViews, and added to
        // its own frame layout.
        linkWebView = new WebView(activity);
        FrameLayout.LayoutParams linkWebViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linkWebView.setLayoutParams(linkWebViewLayoutParams);
        linkWebView.getSettings().setJavaScriptEnabled(true);
        linkWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        linkWebView.setWebViewClient(webViewClient);

        linkWebViewFrameLayout.addView(linkWebView);

        webViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity, "id", "nm_promotion_framelayout"));

        // Below Honeycomb, session cookies are set for every entry's full fileUrl before any page
        // loads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < showUrls.size(); i++) {
                String url = showUrls.get(i).optString("fileUrl", "");

                if (!TextUtils.isEmpty(url)) {
                    Map<String, String> headers = SessionImpl.getInstance().getCookieForPromotionView();
                    CookieHelper.setCookies(activity.getApplicationContext(), url, headers);
                }
            }
        }

        // Sized to the number of entries; the frame's visibility follows the current entry's
        // cached HTML.
        views = new View[showUrls.size()];
        setMainViewLayoutParams();

        for (int i = 0; i < showUrls.size(); i++) {
            JSONObject url = showUrls.get(i);
            String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(url));
            String webViewType = url.optString("webViewTypeCd");

            if (TextUtils.isEmpty(fileData) && !webViewType.equals("0")) {
                views[i] = new WebView(activity);
                FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                views[i].setLayoutParams(webViewLayoutParams);
                ((WebView) views[i]).getSettings().setJavaScriptEnabled(true);
                ((WebView) views[i]).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                ((WebView) views[i]).setWebViewClient(webViewClient);

                webViewFrameLayout.addView(views[i]);

                String path = url.optString("fileUrl");
                SessionImpl session = SessionImpl.getInstance();

                Map<String, String> cookieData = session.getZalvovanSDeviceInfo();
                String gameToken = session.getGameToken();
                cookieData.put("NMGameToken", gameToken);

                Context applicationContext = ActivityManager.getInstance().getApplicationContext();
                String domain = getDomain(path);
                Log.v(TAG, "set cookie " + domain);
                CookieHelper.setCookies(applicationContext, domain, cookieData);

                ((WebView) views[i]).loadUrl(path);

                Log.v(TAG, "i " + i);
                Log.v(TAG, "(showUrls.size() -1) " + (showUrls.size() - 1));
                Log.v(TAG, "url " + path);
                // Only the last entry, the one shown first, starts visible; the others stay GONE
                // until moveWebViewFirst reaches them.
                if (i == showUrls.size() - 1) {
                    Log.v(TAG, "VISIBLE");
                    ((WebView) views[i]).setVisibility(View.VISIBLE);
                } else {
                    Log.v(TAG, "GONE");
                    ((WebView) views[i]).setVisibility(View.GONE);
                }
                {
                    // The image list is hidden while any web entry is being built.
                    if (imageViewScrollView.getVisibility() != View.GONE) {
                        imageViewScrollView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // The first entry shown picks the mode: an image entry turns the error view off and builds
        // its images, and any other type lets load errors show the error view.
        int viewIndex = showUrls.size() - 1;
        JSONObject url = showUrls.get(viewIndex);
        if (true == url.optString("webViewTypeCd").equals("0")) {
            isErrorViewEnable = false;
            String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(url));
            if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                imageViewScrollView.setVisibility(View.VISIBLE);
            }
            getImageViewData(fileData, imageViewLayout);
        } else {
            isErrorViewEnable = true;
        }

        // 로딩창 제어
        if (loadingLayout.getVisibility() != View.GONE) {
            loadingLayout.setVisibility(View.GONE);
        }

        {
            if (mainView.getVisibility() != View.VISIBLE) {
                mainView.setVisibility(View.VISIBLE);
            }
        }

    }

    // http://~/aaa/bbb?cc=2 => ~
    protected String getDomain(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        int index = path.indexOf("://");
        if (-1 == index) {
            return null;
        }

        int prefixLen = "://".length();

        String result = path.substring(index+prefixLen);

        index = result.indexOf("/");
        if (-1 == index) {
            index = result.indexOf("?");

            if (-1 == index) {
                return result; // domain only
            } else {
                result = result.substring(0, index);
                return result;
            }
        }
        result = result.substring(0, index);
        return result;
    }

    /**
     * Matches http optionally followed by s, at its first occurrence anywhere in the text.
     */
    private Pattern protocolPattern = Pattern.compile("https{0,1}");

    /**
     * True only for an http or https scheme, compared case-insensitively; empty input and text
     * without a scheme give false.
     */
    private boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private String checkValidProtocol(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        Matcher matcher = protocolPattern.matcher(url);

        String protocol = null;
        if (matcher.find()) {
            protocol = matcher.group();
        }

        if (TextUtils.isEmpty(protocol)) {
            return url;
        } else {
            if (protocol.equals("http")) {
                if (!url.startsWith("http:")) {
                    return url.replaceFirst(protocol, "http:");
                }
            } else if (protocol.equals("https")) {
                if (!url.startsWith("https:")) {
                    return url.replaceFirst(protocol, "https:");
                }
            }
            return url;
        }
    }

    @SuppressLint("InlinedApi")
    private void setSubScreenWindowParams() {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Assigning flags replaces every window flag with FLAG_DIM_BEHIND, which is why hardware
        // acceleration is added again below.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f; //투명하게. 어둡게 하려면 = 1.0f
        w.setAttributes(lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Decides in open() whether anything can be shown. A single image entry needs cached HTML,
     * every image file on disk and room in the heap; a single web entry passes. With several
     * entries the scan runs in sorted order: the first web entry returns true at once, an image
     * entry passes when its HTML and images exist, and false results only when every entry is
     * image type and none passes.
     */
    private boolean checkShowUrls() {

        // only one view
        if(1 == showUrls.size()) {

            JSONObject url = showUrls.get(showUrls.size() - 1);

            if(true == url.optString("webViewTypeCd", "").equals("0")) {

                // if not exist file, then close full screen view
                String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(url));
                {
                    if (TextUtils.isEmpty(fileData)){
                        Log.v(TAG, "fileData is null");
                        return false;
                    }
                    if(false==checkImageViewData(fileData)) {
                        Log.v(TAG, "imageViewData is null");
                        return false;
                    }

                    // checkImageHeapData opens each img src as a URL to learn its size, unlike the
                    // constructor's check, which reads local files.
                    boolean result  = checkImageHeapData(fileData);
                    if(false==result) {
                        Log.v(TAG, "heapSize is overflow");
                        return false;
                    }
                }
            }
        } else {

            boolean check = false;

            for(int i=0; i<showUrls.size(); i++) {
                JSONObject url = showUrls.get(i);
                if (true == url.optString("webViewTypeCd", "").equals("0")) {
                    // 파일과 이미지가 모두 있는 항목이 하나라도 있으면 표시 가능
                    String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(url));
                    {
                        if (!TextUtils.isEmpty(fileData) && checkImageViewData(fileData)) {
                            check = true;
                            break;
                        }
                    }
                } else {
                    /*
                        Do nothing -> Need webview loading
                     */
                    return true;
                }
            }

            if (!check) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }

            return check;
        }

        return true;
    }

    // cross promotion 인 경우 appClick 전송
    private void sendAppClick() {
        // Asks Utils for the advertising id and, when the callback runs, posts an app-click
        // attribution to the session's attributionUrl. The ad key and target game code are read
        // from currentUrl at callback time, not at the moment of the click.
        Utils.AdvertisingIdCallback advertisingIdCallback = new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                SessionImpl session = SessionImpl.getInstance();
                AttributionNetwork.AttributionData data = new AttributionNetwork.AttributionData();
                data.adKey = getAdKey();

                data.deviceKey = Utils.getAndroidID(context);
                data.gameCode = getTargetGameCode();
                data.platformAdId = Utils.getAdvertisingId(context, null);
                data.channelUserId = session.getPlayerID();

                HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        Log.d(TAG, "appClick onReceived result : " + result + ", response : " + response);
                    }
                };
                String url = session.getUrl("attributionUrl");
                AttributionNetwork.appClick(context, url, data, listener);
            }
        };
        Utils.getAdvertisingId(context, advertisingIdCallback);
    }

    private boolean isCrossPromotionView() {
        // A missing priority gives -1 here, so only an explicit 0 counts, while the sort treats a
        // missing priority as 0.
        if (currentUrl == null) {
            return false;
        }
        return currentUrl.optInt("priority", -1) == 0;
    }

    /**
     * Returns 0 for a null currentUrl or a missing adKey; callers treat 0 as no ad key and skip
     * the referral URL and the impression log.
     */
    private int getAdKey() {
        Log.v(TAG, "getAdKey.");
        if (currentUrl == null) {
            Log.v(TAG, "getAdKey. currentUrl is null.");
            return 0;
        }
        int adKey = currentUrl.optInt("adKey", 0);
        Log.v(TAG, "adKey : " + adKey);
        return adKey;
    }

    private String getTargetGameCode(){
        Log.v(TAG, "getTargetGameCode.");
        if (currentUrl == null) {
            Log.v(TAG, "getTargetGameCode. currentUrl is null.");
            return null;
        }
        String targetGameCode = currentUrl.optString("targetGameCode", null);
        Log.v(TAG, "targetGameCode : " + targetGameCode);
        return targetGameCode;
    }

    /**
     * Sends an impression only for an entry with a non-zero adKey and a non-empty targetGameCode.
     * It runs when the dialog opens and each time showNextWebView advances.
     */
    private void sendAttributionOpenLog() {
        Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + currentUrl);

        if (activity == null) {
            Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
            return;
        }

        int adKey = getAdKey();
        if (adKey == 0) {
            Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
            return;
        }

        String targetGameCode = getTargetGameCode();
        if (TextUtils.isEmpty(targetGameCode)) {
            Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
            return;
        }

        ZalvovanLog.impression(activity.getApplicationContext(), adKey, targetGameCode, playerID);
        Log.v(TAG, "sendAttributionOpenLog sent.");
    }

    /**
     * Returns a status text for the caller. On success it calls onOpened, shows the dialog and
     * sends the popup and impression logs; otherwise it calls onFailed. The size check must come
     * first because onCreate, run when the dialog first shows, reads the last entry.
     */
    public String open() {
        String errorMsg = "";

        Log.v(TAG, "open. showUrls size : " +  showUrls.size());
        if (showUrls.size() > 0) {
            if(checkShowUrls()) {
                Log.d(TAG, "WebViewPopup opened");
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
                errorMsg = "WebView has been opened successfully";
                show();

                {
                    ZalvovanLog.showPopupView();

                    // 광고 오픈 로그 전송.
                    sendAttributionOpenLog();
                }
            } else {
                Log.d(TAG, "WebViewPopup failed");
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
                errorMsg = "There is no data to show WebView";
            }
        } else {
            Log.v(TAG, "open. showUrls size is 0");
            Log.d(TAG, "WebViewPopup failed");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            errorMsg = "There is no data to show WebView";
        }

        return errorMsg;
    }

    /**
     * Recycles every bitmap decoded for the current entry and empties both parallel lists, so
     * resizeImageView does nothing until new images are built.
     */
    private void clearImageViewData () {
        for (Bitmap bitmap : currentBitmap){
            bitmap.recycle();
        }

        currentBitmap.clear();
        currentImageView.clear();
    }

    /**
     * Closes the entry on screen. It returns false while more entries remain, and true once the
     * dialog itself is cancelled. With 3 entries, the first two calls show entries 1 and 0; the
     * third logs the close, calls onClosed and sets closeCallbackFlag. Later calls return true at
     * once without logging or notifying again.
     */
    public boolean close() {
        // A link page opened from an image is blanked and hidden first, so it does not stay over
        // the next entry.
        if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
            linkWebView.loadUrl("about:blank");
            linkWebViewFrameLayout.setVisibility(View.GONE);
            linkWebView.setVisibility(View.GONE);
        }

        imageViewScrollView.smoothScrollTo(0, 0);

        clearImageViewData();

        int viewIndex = (showUrls.size() - 1) - currentrlOrder;

        // Middle path. currentUrl still points at the closing entry here, so the checkbox save and
        // the close log must run before showNextWebView switches it.
        if (currentrlOrder < showUrls.size() - 1) {

            if (views[viewIndex] != null) {
                ((WebView)views[viewIndex]).loadUrl("about:blank");
            }

            processDoNotShowToday();
            sendWebViewCloseLog();

            {
                ZalvovanLog.showPopupView();
            }
            showNextWebView();

        } else {
            if(closeCallbackFlag) {
                // 이미 닫힌 경우 중복 호출은 무시
                return true;
            }

            if (views[viewIndex] != null) {
                ((WebView)views[viewIndex]).loadUrl("about:blank");
            }

            processDoNotShowToday();

            // The dialog is cancelled before the final close log and the onClosed callback.
            cancel();

            // Log fields come from the closing entry: seq defaults to 0 and each segmentInfo id to
            // -1; csId is read as an int and the other two as longs.
            int urlSeq = currentUrl.optInt("seq", 0);
            JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");
            long currentCsId = -1;
            long currentHash = -1;
            long currentSegId = -1;

            if (segmentInfo != null) {
                currentCsId = segmentInfo.optInt("csId", -1);
                currentHash = segmentInfo.optLong("hId", -1);
                currentSegId = segmentInfo.optLong("sId", -1);
            }

            {
                ZalvovanLog.closePopupView(webViewLocation, urlSeq, (int)currentCsId, currentHash, currentSegId);
            }
            Log.d(TAG, "WebViewPopup closed");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }

            // Marks the final close done and clears the Promotion singleton's called flag.
            closeCallbackFlag = true;

            // 모두 닫음
            Promotion.getInstance().setIsCalledPromotion(false);

			return true;
        }
		return false;
    }

    /**
     * Logs the close of the entry in currentUrl with the same fields and defaults as the final
     * close in close().
     */
    private void sendWebViewCloseLog() {
        int urlSeq = currentUrl.optInt("seq", 0);
        JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");
        long currentCsId = -1;
        long currentHash = -1;
        long currentSegId = -1;

        if (segmentInfo != null) {
            currentCsId = segmentInfo.optInt("csId", -1);
            currentHash = segmentInfo.optLong("hId", -1);
            currentSegId = segmentInfo.optLong("sId", -1);
        }

        {
            ZalvovanLog.closePopupView(webViewLocation, urlSeq, (int)currentCsId, currentHash, currentSegId);
        }
    }

    /**
     * Switches the display to the new currentUrl after showNextWebView has advanced. index is one
     * past the current entry, so views[index] is the entry just closed and views[index - 1] the
     * new one. With 3 entries and one closed, index is 3 - 1 = 2, so slot 2 is hidden and slot 1
     * shown.
     */
    private void moveWebViewFirst() {
        setMainViewLayoutParams();
        String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(currentUrl));

        int index = showUrls.size() - currentrlOrder;

        Log.v(TAG, "index " + index);

        if (TextUtils.isEmpty(fileData)) {
            isErrorViewEnable = true;
            // An image entry without cached HTML cannot be built, so close() moves on at once to
            // the next entry or ends the dialog.
            if (currentUrl.optString("webViewTypeCd").equals("0")) {
                close();
            } else {
                if (imageViewScrollView.getVisibility() != View.GONE) {
                    imageViewScrollView.setVisibility(View.GONE);
                }
                if (views[index] != null) {
                    views[index].setVisibility(View.GONE);
                }

                if (views[index - 1] != null) {
                    views[index - 1].setVisibility(View.VISIBLE);
                }

                String currentUrlString = currentUrl.optString("fileUrl", "");
                // A page that failed when first loaded in the background is loaded again now that
                // its entry is on screen.
                if (true == errorUrls.contains(currentUrlString)) {
                    if (views[index - 1] != null) {
                        ((WebView) views[index - 1]).setVisibility(View.VISIBLE);
                        ((WebView) views[index - 1]).loadUrl(currentUrlString);
                    }
                }
            }
        } else {
            // With cached HTML, an image entry hides the previous web view, shows the image list
            // and rebuilds its images; other entry types with cached HTML get no further change
            // here.
            isErrorViewEnable = false;
            if (currentUrl.optString("webViewTypeCd").equals("0")) {
                if (views[index] != null) {
                    views[index].setVisibility(View.GONE);
                }
                if (imageViewScrollView.getVisibility() != View.VISIBLE) {
                    imageViewScrollView.setVisibility(View.VISIBLE);
                }

                getImageViewData(fileData, imageViewLayout);
            }
        }
    }

    /**
     * The do-while(false) is a block that break leaves early while a needed object is still null.
     * The web frame is visible only when the current entry has no cached HTML.
     */
    private void setMainViewLayoutParams() {
        do {
            if (activity == null) {
                break;
            }
            if (currentUrl == null) {
                break;
            }
            if (mainView == null) {
                break;
            }

            if (webViewFrameLayout == null) {
                break;
            }
            String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(currentUrl));
            if (TextUtils.isEmpty(fileData)) {
                webViewFrameLayout.setVisibility(View.VISIBLE);
            } else {
                webViewFrameLayout.setVisibility(View.GONE);
            }
        }while (false);

    }

    /**
     * Resizes each image for the current display width while keeping its aspect ratio. Runs on
     * resume and on configuration change, so a rotation resizes the images already built.
     */
    private void resizeImageView() {
        // 가로 보기 세로 보기 체크용 코드
        setMainViewLayoutParams();
        if (currentBitmap == null) {
            return;
        }
        if (currentImageView == null) {
            return;
        }

        for (int i = 0; i < currentImageView.size(); i++) {
            ImageView imageView = currentImageView.get(i);
            if (imageView == null) {
                continue;
            }
            Bitmap bitmap = currentBitmap.get(i);
            if (bitmap == null) {
                continue;
            }
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();

            int width = display.getWidth() - widthMargin * 2;
            // Height keeps the aspect ratio in integer math: a 540x960 bitmap on a 1080 pixel wide
            // display with no margin gets 1080 * 960 / 540 = 1920.
            int height = width * (bitmap.getHeight()) / bitmap.getWidth();

            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(width, height);

            imageView.setLayoutParams(imageViewLayoutParams);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Advances currentrlOrder, makes the next entry current, logs its impression and switches the
     * views, then clears the checkbox and sets the bottom bar. close() calls this only while
     * currentrlOrder < size - 1, so the new index is 0 or more.
     */
    private void showNextWebView() {
        currentrlOrder++;

        Log.d(TAG, "WebViewPopup " + currentrlOrder + "'s popUp closed");
        currentUrl = showUrls.get((showUrls.size() - 1) - currentrlOrder);
        sendAttributionOpenLog();
        moveWebViewFirst();

        if ((showUrls.size() - currentrlOrder - 1) < 0) {
            // error
            return;
        }

        checkBox.setChecked(false);

        {
            // A missing flag gives an empty string and keeps the bar visible, matching the Y
            // default in onCreate.
            if (currentUrl.optString("todayEnableFlag").equals("N")) {
                bottomView.setVisibility(View.INVISIBLE);
            } else {
                bottomView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the box is ticked, saves today's date as yyyyMMdd with the entry's fileUrl. The
     * constructor skips an entry whose saved date equals today, so the entry returns the next day;
     * both places must use the same format and default locale.
     */
    private void processDoNotShowToday () {
        if (true == checkBox.isChecked()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String currentDate = sdf.format(new Date());

            JSONObject fileInfo = new JSONObject();
            try {
                fileInfo.put("date", currentDate);
                fileInfo.put("noticeUrl", currentUrl.optString("fileUrl", ""));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "User clicked checkbox. save info.\n" + fileInfo);
            PromotionDataManager.saveTransaction(activity.getApplicationContext(), fileInfo);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back closes only the entry on screen, so with several entries it advances to the next
        // one instead of leaving.
        close();
    }

    // HTML 파일의 이름 또한 url 에 대응되도록 작성하기 위해서 추가한 method
    public String getFileNameFromUrl (JSONObject url) {
        String fileUrl = url.optString("fileUrl", "");
        String[] fileDataArray = fileUrl.split("/");
        String fileName = fileDataArray[fileDataArray.length - 1];

        return fileName;
    }

    // 다운로드 중인 임시 파일의 이름 (파일 이름 + "temp")
    private String getTempFileNameFromUrl (JSONObject url) {
        // Same name with temp appended, for example a.htmltemp.
        String fileUrl = url.optString("fileUrl", "");
        String[] fileDataArray = fileUrl.split("/");
        String fileName = fileDataArray[fileDataArray.length - 1] + "temp";

        return fileName;
    }

    /*
     * 	html -> imageView 구조이기 때문에 imageView file 의 정상적인 존재를 확인하기 위해서 만든 method
     */
    private boolean checkImageViewData (String fileData) {
        // Collects every value of an img src by lookbehind, so only an exact, double-quoted src
        // attribute counts. The result is true when there are no images, or when the last path
        // segment of each src names a file that Utils.isExistFile finds.
        List<String> matchList = new ArrayList<String>();
        List<String> matchLinkList = new ArrayList<String>();
        Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher matcher = pattern.matcher(fileData);

        while (matcher.find()) {
            matchList.add(matcher.group());
        }

        Pattern patternLink = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher matcherlink = patternLink.matcher(fileData);

        while (matcherlink.find()) {
            matchLinkList.add(matcherlink.group());
        }

        if (matchList.size() == 0) {
            return true;
        }

        for (int j = 0; j < matchList.size(); j++) {
            String file = matchList.get(j);
            String[] filePathName = file.split("/");
            String filename = filePathName[filePathName.length - 1];

            if (!Utils.isExistFile(activity, filename)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens each img src as a URL, decodes only its bounds and adds an estimate of 4 bytes per
     * pixel in whole megabytes; 1080x1920 is 8,294,400 bytes, truncated to 7. Returns false when
     * the current heap plus the sum reaches 90% of the maximum, or when any image could not be
     * read.
     */
    private boolean checkImageHeapData (String fileData) {
        List<String> matchList = new ArrayList<String>();
        List<String> matchLinkList = new ArrayList<String>();
        Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher matcher = pattern.matcher(fileData);

        while (matcher.find()) {
            matchList.add(matcher.group());
        }

        Pattern patternLink = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher matcherlink = patternLink.matcher(fileData);

        while (matcherlink.find()) {
            matchLinkList.add(matcherlink.group());
        }

        if (matchList.size() == 0) {
            return true;
        }
        long imageHeapSizeSum = 0;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        boolean exceptionFlag = false;
        for (int i = 0; i < matchList.size(); i++) {
            String url = matchList.get(i);

            try {
                URL urlCon = new URL(url);
                URLConnection conn = urlCon.openConnection();
                InputStream is = conn.getInputStream();
                BitmapFactory.decodeStream(is, null, options);

                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                long imageHeapSize = (imageWidth * imageHeight) * 4/1024/1024;
                imageHeapSizeSum = imageHeapSizeSum + imageHeapSize;
            } catch (IOException e) {
                // A bad URL or failed read marks the whole check as failed, while the loop still
                // adds up the remaining images.
                exceptionFlag = true;
            } catch (RuntimeException e) {
                exceptionFlag = true;
            }
        }
        // totalMemory counts the heap reserved so far, free space included. The cap is 90% of
        // maxMemory, so 256 MB gives 230.
        long currentHeapSize = Runtime.getRuntime().totalMemory()/1024/1024;
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory()/1024/1024)*0.9f);
        Log.v(TAG,"currentHeapSize : " + currentHeapSize);
        Log.v(TAG,"maxHeapSize : " + maxHeapSize);
        Log.v(TAG,"imageHeapSizeSum : " + imageHeapSizeSum);
        Log.v(TAG,"exceptionFlag : " + exceptionFlag);

        if ((currentHeapSize + imageHeapSizeSum) >= maxHeapSize) {
            return false;
        }

        if (true == exceptionFlag) {
            return false;
        }

        return true;
    }

    /**
     * Estimates the decoded size at the given sample size and stores the sample to use in
     * bitmapSamplingValue. If that does not fit under 90% of maxMemory and no sampling was
     * planned, halving both sides (sample 2) is tried; a planned sample above 1 that does not fit
     * fails. At sample 1 a 4000x3000 image is 45 MB, and if that does not fit but the 2000x1500
     * size of 11 MB does, the result is true with sample 2.
     */
    private boolean checkHeapSize(int width, int height, int inSampleSize) {
        // A sample of 0 comes from integer division when the image is smaller than the display,
        // and is treated as no sampling.
        if (inSampleSize == 0) {
            inSampleSize = 1;
        }
        long currentHeapSize = Runtime.getRuntime().totalMemory()/1024/1024;
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory()/1024/1024)*0.9f);

        long imageHeapSize = (((width/inSampleSize) * (height/inSampleSize)) * 4)/1024/1024;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            // Below Honeycomb the native heap allocation is used as the current size instead of
            // the Java heap.
            currentHeapSize = Debug.getNativeHeapAllocatedSize()/1024/1024;
        }

        Log.v(TAG,"HEAP SIZE CHECK > Image Size : " + imageHeapSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);
        if ((imageHeapSize + currentHeapSize) >= maxHeapSize) {
            if(1 == inSampleSize) {
                long halfImageHeapSize =  ((((width/2) * (height/2)) * 4)/1024/1024);
                if((currentHeapSize + halfImageHeapSize) >= maxHeapSize) {
                    bitmapSamplingValue = 1;
                    return false;
                } else {
                    bitmapSamplingValue = 2;
                    return true;
                }
            } else {
                bitmapSamplingValue = 1;
                return false;
            }
        }
        bitmapSamplingValue = inSampleSize;
        return true;
    }

    /**
     * Lets the constructor drop image entries that cannot be decoded within the heap. Empty HTML
     * fails. Otherwise each image in the files directory has its bounds read and goes through
     * checkHeapSize, and the loop stops at the first failure. The checkImageViewData result is
     * returned only when the HTML has no images, because the loop overwrites it.
     */
    private boolean getFirstHeapSizeCheckResult (String fileData) {

        Log.v(TAG, "getFirstHeapSizeCheckResult : " + fileData);

        if (TextUtils.isEmpty(fileData)) {
            Log.v(TAG, "fileData is null");
            return false;
        }

        boolean heapCheckResult = checkImageViewData(fileData);
        List<String> matchList = new ArrayList<String>();
        Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher matcher = pattern.matcher(fileData);

        while (matcher.find()) {
            matchList.add(matcher.group());
        }

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Updates the display size shared with getImageViewData, which divides by it.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        for (int i = 0; i < matchList.size(); i++) {
            String file = matchList.get(i);
            String[] filePathName = file.split("/");
            String filename = filePathName[filePathName.length - 1];
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(activity.getFilesDir()+"/"+filename, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            int widthSampleSize = imageWidth / displayWidth;
            int heightSampleSize = imageHeight / displayHeight;
            int inSampleSize = Math.min(widthSampleSize, heightSampleSize);

            heapCheckResult = checkHeapSize(imageWidth, imageHeight, inSampleSize);

            if (!heapCheckResult) {
                break;
            }
        }
        return heapCheckResult;
    }

    /*
     * 	HTML parsing 을 통해 imageView 를 만들기 위한 method
     */
    private void getImageViewData(final String fileData, final View parentView) {
        {
            ((ViewGroup) parentView).removeAllViews();
        }

        // The images are built in a one-shot global layout listener, after the parent has been
        // emptied. The listener removes itself first, so adding ImageViews does not run it again.
        // It fetches the observer again each time instead of reusing this one, since an observer
        // may no longer be alive.
        ViewTreeObserver viewTreeObserver = imageViewLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The file data is checked again at layout time, and a missing image closes this
                // entry.
                boolean isValid = false;
                if( false == TextUtils.isEmpty(fileData)) {
                    isValid = checkImageViewData(fileData);
                }

                if (false == isValid) {
                    Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
                    close();
                    return;
                }
                List<String> matchList = new ArrayList<String>();
                List<String> matchLinkList = new ArrayList<String>();
                Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
                Matcher matcher = pattern.matcher(fileData);

                while (matcher.find()) {
                    matchList.add(matcher.group());
                }

                Pattern patternLink = Pattern.compile("(?<=<a href=\")[^\"]*");
                Matcher matcherlink = patternLink.matcher(fileData);

                while (matcherlink.find()) {
                    matchLinkList.add(matcherlink.group());
                }

                // HTML without any img src leaves nothing to show, so the entry is closed.
                if (matchList.size() == 0) {
                    close();
                    return;
                }
                // The i-th img src is paired with the i-th link href by position; an image without
                // a matching href gets a null link and no click handler.
                for (int i = 0; i < matchList.size(); i++) {
                    String file = matchList.get(i);


                    // link가 없을경우 에러처리
                    String link = null;

                    try {

                        link = matchLinkList.get(i);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    String[] filePathName = file.split("/");
                    String filename = filePathName[filePathName.length - 1];
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir()+"/"+filename, options);

                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;

                    int widthSampleSize = imageWidth / displayWidth;
                    int heightSampleSize = imageHeight / displayHeight;
                    // The sample is the smaller ratio to the display: a 2160x3840 image on a
                    // 1080x1920 display gives min(2, 2) = 2.
                    int inSampleSize = Math.min(widthSampleSize, heightSampleSize);

                    boolean heapCheckResult = checkHeapSize(imageWidth, imageHeight, inSampleSize);

                    // Not enough heap closes this entry, which moves on to the next one or ends
                    // the dialog, and the loop stops.
                    if(true != heapCheckResult) {
                        Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
                        close();
                        break;
                    }

                    options.inJustDecodeBounds = false;
                    // Decodes with the sample that checkHeapSize has just stored.
                    options.inSampleSize = bitmapSamplingValue;
                    options.inPurgeable = true;
                    options.inDither = false;

                    Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir()+"/"+filename, options);

                    // A file that cannot be decoded is deleted together with the entry's cached
                    // HTML before the entry is closed, so neither is reused.
                    if (bitmap == null) {
                        Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
                        File bitmapFile = new File(activity.getFilesDir()+"/"+filename);
                        if (true == bitmapFile.exists()) {
                            boolean result = bitmapFile.delete();
                            Log.v(TAG, "file is deleted : " + result);
                        }

                        File htmlFile = new File(context.getFilesDir(), getFileNameFromUrl(currentUrl));
                        if (true == htmlFile.exists()) {
                            boolean result = htmlFile.delete();
                            Log.v(TAG, "html file is deleted : " + result);
                        }

                        close();
                        return;
                    } else {
                        currentBitmap.add(bitmap);
                    }

                    WindowManager windowManager = activity.getWindowManager();
                    Display display = windowManager.getDefaultDisplay();

                    // Width fills the display minus both side margins and height keeps the aspect
                    // ratio, as in resizeImageView.
                    int width = display.getWidth() - widthMargin * 2;
                    int height = width * (bitmap.getHeight()) / bitmap.getWidth();

                    ImageView imageView = new ImageView(activity);
                    // FIT_XY stretches the bitmap to the box, which already has the bitmap's
                    // aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(width, height);
                    imageView.setLayoutParams(imageViewLayoutParams);
                    imageView.setImageBitmap(bitmap);
                    currentImageView.add(imageView);

                    final String finalLink = link;
                    if (!TextUtils.isEmpty(link)) {
                        // Mirrors the WebViewClient markers, but userIdLink, selfLink and plain
                        // web links open in linkWebView inside the dialog, which hides the image
                        // list and enables the error view. blankLink and market links open outside
                        // through an intent. A plain link is logged only when it has no #, and it
                        // opens only if it is http or https.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String link = finalLink;
                                if (isCrossPromotionView()) {
                                    sendAppClick();
                                }

                                // Same offsets as in the WebViewClient: each one is the marker's
                                // length, counted from the start of the link.
                                if (link.toLowerCase().contains("http://[run]".toLowerCase())) {
                                    Log.d(TAG, "RUN WINDOW");
                                    sendClickLog();

                                    String redirectUrl = link.substring(12);
                                    DialogUtility.showRunorInstallGame(activity, gameUrl, redirectUrl, getAdKey(), new Runnable() {
                                        @Override
                                        public void run() {
                                            close();
                                        }
                                    });
                                } else if (link.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                                    Log.d(TAG, "NEW WINDOW");
                                    sendClickLog();

                                    String redirectUrl = link.substring(18);
                                    redirectUrl = checkValidProtocol(redirectUrl);

                                    startActivityFromUrl(redirectUrl);
                                } else if (link.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {

                                    Log.d(TAG, "USERID WINDOW");
                                    sendClickLog();

                                    String redirectUrl = link.substring(19);
                                    redirectUrl = checkValidProtocol(redirectUrl);

                                    if (!isWebUrl(redirectUrl)) {
                                        return;
                                    }

                                    // A web page is about to cover the images, so load errors may
                                    // now show the error view.
                                    isErrorViewEnable = true;

                                    imageViewScrollView.setVisibility(View.GONE);
                                    {
                                        linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                        linkWebView.setVisibility(View.VISIBLE);
                                    }
                                    if (redirectUrl.contains("?")) {
                                        redirectUrl = redirectUrl + "&userId=" + playerID;
                                        linkWebView.loadUrl(redirectUrl);
                                    } else {
                                        redirectUrl = redirectUrl + "?userId=" + playerID;
                                        linkWebView.loadUrl(redirectUrl);
                                    }
                                } else if (link.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                                    Log.d(TAG, "CURRENT WINDOW");
                                    sendClickLog();

                                    String redirectUrl = link.substring(17);
                                    redirectUrl = checkValidProtocol(redirectUrl);

                                    if (!isWebUrl(redirectUrl)) {
                                        return;
                                    }

                                    isErrorViewEnable = true;

                                    imageViewScrollView.setVisibility(View.GONE);
                                    {
                                        linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                        linkWebView.setVisibility(View.VISIBLE);
                                    }
                                    linkWebView.loadUrl(redirectUrl);
                                } else if(link.contains("market://details?id=")) {
                                    Log.d(TAG, "DEFAULT WINDOW");
                                    sendClickLog();
                                    startActivityFromUrl(link);
                                } else if (!TextUtils.isEmpty(link) && !link.contains("#")) {
                                    Log.d(TAG, "DEFAULT WINDOW");
                                    sendClickLog();

                                    if (!isWebUrl(link)) {
                                        return;
                                    }

                                    isErrorViewEnable = true;

                                    imageViewScrollView.setVisibility(View.GONE);
                                    {
                                        linkWebViewFrameLayout.setVisibility(View.VISIBLE);
                                        linkWebView.setVisibility(View.VISIBLE);
                                    }
                                    linkWebView.loadUrl(link);
                                }
                            }
                        });
                    }

                    ((ViewGroup) parentView).addView(imageView);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Opens the URL with an ACTION_VIEW intent, after passing it through
     * ReferralReceiver.makeReferralUrl when the entry has a non-zero ad key. Any exception, such
     * as no app able to handle the URL, is printed and ignored.
     */
    private void startActivityFromUrl(String url) {
        try {
            int adKey = getAdKey();
            if (adKey != 0) {
                url = ReferralReceiver.makeReferralUrl(url, adKey);
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a click for the entry in currentUrl with its location, seq and segment ids, defaulting
     * to 0 and -1 as in the close logs.
     */
    private void sendClickLog() {
        if(currentUrl == null) {
            return;
        }

        int urlSeq = currentUrl.optInt("seq",0);

        JSONObject segmentInfo = currentUrl.optJSONObject("segmentInfo");
        long currentCsId = -1;
        long currentHash = -1;
        long currentSegId = -1;

        if(null != segmentInfo) {
            currentCsId = segmentInfo.optInt("csId", -1);
            currentHash = segmentInfo.optLong("hId", -1);
            currentSegId = segmentInfo.optLong("sId", -1);
        }

        {
            ZalvovanLog.clickPopupView(webViewLocation, urlSeq, (int)currentCsId, currentHash, currentSegId);
        }
    }

    /**
     * Orders entries by descending priority, with a missing priority counted as 0, so priorities
     * 1, 5, 3 become 5, 3, 1 and the entry with priority 1 is shown first. Collections.sort is
     * stable, so entries with equal priority keep the caller's order.
     */
    private class priorityCompare implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject prev, JSONObject next) {
            int prevPriority = prev.optInt("priority", 0);
            int nextPriority = next.optInt("priority", 0);

            int result = 0;

            if (prevPriority > nextPriority) {
                result = -1;
            } else if (prevPriority < nextPriority) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss() {
        {
            // Removes every child of mainView before the dialog goes away; the cast relies on the
            // layout's main view being a ViewGroup.
            if (mainView != null) {
                ((ViewGroup) mainView).removeAllViews();
            }
        }
        super.dismiss();
    }

    @Override
    public void onResume() {
        // Resizes the images for the current display before the parent's resume handling.
        resizeImageView();
        super.onResume();
    }

    /**
     * True while the content on screen is a web page, either an entry or a link page opened from
     * an image; onPageFinished shows errorView only then.
     */
    private boolean isErrorViewEnable = false;
    /**
     * Scroll container of the image list, shown for image entries and hidden while a web entry or
     * link page is on screen.
     */
    private ScrollView imageViewScrollView;
    @Override
    public void onConfigurationChanged() {
        resizeImageView();
        super.onConfigurationChanged();
    }
}
