/*
 * Binds the views of a dialog's layout to browsing controls for a given WebView. Each view is
 * found by its resource name through Utils.getViewId. It is then given a click handler and shown,
 * hidden or enabled according to the CommonWebViewConfiguration. initLayout runs the steps in a
 * fixed order, and a step stops at the first view it cannot find, so that view and any later ones
 * in the same step stay unset. The WebView and an optional full-screen container are moved from
 * their current parents into the dialog's frames. The "not show today" controls save the current
 * day and the dialog URL through CommonWebViewDataManager before closing the dialog.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.commonwebview.CommonWebViewDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewLayout {
    private final static String TAG = CommonWebViewLayout.class.getCanonicalName();

    private Activity activity;
    /**
     * Used only to read display strings through Utils.getStringId, while activity is used for view
     * ids and for starting intents; when it is null, the layout's own texts stay in place.
     */
    private Context resourceContext;
    /**
     * Provides findViewById for every lookup, close() for the close and "not show today" handlers,
     * and getUrl() for the saved record.
     */
    private CommonWebViewDialog dialog;
    private WebView webView;
    private CommonWebViewConfiguration configuration;
    /**
     * Optional container that initWebView moves into the "nm_common_webview_Frame" view; it is
     * returned unchanged by getFullScreenView.
     */
    private FrameLayout fullScreenView;

    private FrameLayout webViewView;
    private ProgressBar progressBar;
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private Button floatingBackButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button closeButton;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    private View errorView;

    public CommonWebViewLayout(Activity activity,
                               Context resourceContext,
                               CommonWebViewDialog dialog,
                               WebView webView,
                               FrameLayout fullScreenView,
                               CommonWebViewConfiguration configuration) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        // Views are bound only when a dialog exists; with a null dialog every view field stays
        // null and every view getter returns null. initLayout has no null check of its own, so
        // calling it directly without a dialog fails at the first findViewById.
        if(dialog != null) {
            initLayout();
        }
    }

    /**
     * Steps are independent: a missing view ends only its own step, and the next step still runs.
     * Calling this again reattaches the WebView and replaces the click listeners.
     */
    public void initLayout() {
        initCloseButton(); 
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }


    private void initCloseButton() {
        // When no view matches the name, a warning is logged and the dialog has no working close
        // button.
        closeButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if(closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. bns_webview.xml is modified?");
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    private void initTitleBar() {
        this.titlebarLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if(this.titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. bns_webview.xml is modified?");
            return;
        }
        // If the title text view is missing, the method returns before setting visibility, so the
        // title bar keeps the visibility declared in the layout.
        this.titleTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
        if(this.titleTextView == null) {
            Log.w(TAG, "nm_common_webview_title is not found. bns_webview.xml is modified?");
            return;
        }
        // A null configuration counts as "no title bar", so the bar is hidden.
        if(this.configuration != null && this.configuration.isUseTitleBar()) {
            this.titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            this.titlebarLayout.setVisibility(View.GONE);
        }
    }

    private void initStroke() {
        // The fallback color is used when there is no configuration or when its stroke color is
        // null or empty.
        String strokeColor = this.configuration == null ? null : this.configuration.getStrokeColor();
        if(TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }
        // The title stroke is colored only when the title bar is in use, which matches the
        // visibility chosen in initTitleBar.
        if(this.configuration != null && this.configuration.isUseTitleBar()) {
            View strokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
            if(strokeView == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. bns_webview.xml is modified?");
                // This return also skips the dimmed stroke below, even when dimming is enabled.
                return;
            }
            // Color.parseColor throws IllegalArgumentException for an unknown color name or a
            // malformed hex string such as one with five digits. NumberFormatException is a
            // subclass of it, so both catches apply the same fallback color.
            try {
                strokeView.setBackgroundColor(Color.parseColor(strokeColor));
            } catch (NumberFormatException nfe) {
                strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            } catch (IllegalArgumentException iae) {
                strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            }
        }


        if(this.configuration != null && this.configuration.isUseDim()) {
            View strokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
            if(strokeView == null) {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. bns_webview.xml is modified?");
                return;
            }

            // The border width is 6 dp, converted to pixels for the dialog's context.
            int strokeWidth = Utils.dpToPixel(6, dialog.getContext());
            // The cast requires the view's background to be a GradientDrawable, such as a shape
            // drawable; any other drawable type throws ClassCastException, and a missing
            // background skips the stroke.
            GradientDrawable bg = (GradientDrawable)strokeView.getBackground();
            if(bg != null) {
                try {
                    bg.setStroke(strokeWidth, Color.parseColor(strokeColor));
                } catch (NumberFormatException nfe) {
                    bg.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                } catch (IllegalArgumentException iae) {
                    bg.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                }
            }
        }

    }

    private void initFloatingBack() {
        this.floatingBackButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if(this.floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. bns_webview.xml is modified?");
            return;
        }

        this.floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");

                // Goes back only when there is history; with none, the click does nothing.
                if(webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        if(this.configuration != null) {
            // Without dimming, and with the "not show today" row in use, the button gets a bottom
            // margin of 16 pixels. The cast only works when the button's parent is a LinearLayout.
            if(configuration.isUseDim() == false && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                lp.bottomMargin=16;
                floatingBackButton.setLayoutParams(lp);
            }

            // This step can only make the button visible, and only if the WebView already has back
            // history now. It never hides the button, so otherwise the layout's declared
            // visibility stays.
            if(configuration.isUseFloatingBackButton()) {
                if(webView != null && webView.canGoBack()) {
                    this.floatingBackButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initController() {
        this.controllerLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if(this.controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. bns_webview.xml is modified?");
            return;
        }
        // Each missing button below returns early, which leaves the later buttons unbound and
        // skips the configuration block at the end, so the controller bar keeps its layout
        // visibility.
        this.backPressedButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
        if(this.backPressedButton == null) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. bns_webview.xml is modified?");
            return;
        }
        this.backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");
                if(webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        this.forwardButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
        if(this.forwardButton == null) {
            Log.w(TAG, "nm_common_webview_forward is not found. bns_webview.xml is modified?");
            return;
        }
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");
                if(webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        this.refreshButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
        if(this.refreshButton == null) {
            Log.w(TAG, "nm_common_webview_refresh is not found. bns_webview.xml is modified?");
            return;
        }
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                // Reload and stop share one slot: after a reload, refresh is hidden and stop is
                // shown. The null checks matter because the stop button is looked up after this
                // listener is set and may not exist.
                if(webView != null) {
                    webView.reload();
                    if(refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    if(stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        this.stopButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
        if(this.stopButton == null) {
            Log.w(TAG, "nm_common_webview_stop is not found. bns_webview.xml is modified?");
            return;
        }
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                // This is the reverse of the refresh handler: loading stops, the stop button hides
                // and the refresh button comes back.
                if(webView != null) {
                    webView.stopLoading();
                    if(stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }
                    if(refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        this.browserButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
        if(this.browserButton == null) {
            Log.w(TAG, "nm_common_webview_browser is not found. bns_webview.xml is modified?");
            return;
        }
        this.browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");
                if(webView == null) {
                    return;
                }

                // The URL of the page currently shown; a null or empty URL makes the click do
                // nothing.
                String url = webView.getUrl();
                if(TextUtils.isEmpty(url)) {
                    return;
                }

                try {
                    // An ACTION_VIEW intent for the URL is passed to whatever app handles it. If
                    // no app does, the ActivityNotFoundException is caught and only its stack
                    // trace is printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    activityNotFoundException.printStackTrace();
                }
            }
        });

        this.shareButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
        if(this.shareButton == null) {
            Log.w(TAG, "nm_common_webview_share is not found. bns_webview.xml is modified?");
            return;
        }
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");
                if(webView == null) {
                    return;
                }

                String url = webView.getUrl();
                if(TextUtils.isEmpty(url)) {
                    return;
                }

                try {
                    // The URL is sent as plain text with ACTION_SEND and no chooser; a missing
                    // handler is caught the same way as in the browser button.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setType("text/plain");
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    activityNotFoundException.printStackTrace();
                }

            }

        });

        // A visible bar with a null controller bar configuration leaves every button's enabled
        // state as declared in the layout.
        if(this.configuration != null && this.configuration.isUseControllerBar()) {
            this.controllerLayout.setVisibility(View.VISIBLE);
            if(this.configuration.getControllerBarConfiguration() != null) {
                if(configuration.getControllerBarConfiguration().isUseBack()) {
                    backPressedButton.setEnabled(true);
                } else {
                    backPressedButton.setEnabled(false);
                }

                if(configuration.getControllerBarConfiguration().isUseForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }

                // Both branches show stop and hide refresh; the flag only changes whether the two
                // buttons are enabled.
                if(configuration.getControllerBarConfiguration().isUseRefresh()) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    stopButton.setEnabled(true);
                    refreshButton.setEnabled(true);
                } else {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    stopButton.setEnabled(false);
                    refreshButton.setEnabled(false);
                }

                if(configuration.getControllerBarConfiguration().isUseBrowser()) {
                    browserButton.setEnabled(true);
                } else {
                    browserButton.setEnabled(false);
                }

                if(configuration.getControllerBarConfiguration().isUseShare()) {
                    shareButton.setEnabled(true);
                } else {
                    shareButton.setEnabled(false);
                }
            }
        } else {
            this.controllerLayout.setVisibility(View.GONE);
        }
    }

    private void initProgressBar() {
        this.progressBar = (ProgressBar)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if(this.progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. bns_webview.xml is modified?");
            return;
        }
        // Starts hidden; callers reach it through getProgressBar.
        this.progressBar.setVisibility(View.GONE);
    }


    private void initNotShowToday(){
        notShowToday = (RelativeLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if(this.notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. bns_webview.xml is modified?");
            return;
        }
        // The row is visible only when a configuration exists and enables it; a null configuration
        // hides it.
        if(this.configuration != null && this.configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
        // A missing checkbox also ends the step before the label text view is set up.
        if(notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A record is saved only while the WebView has a URL. It holds an eight-digit
                // yyyyMMdd day string and dialog.getUrl(), which is the dialog's URL and not
                // necessarily the page now shown. The dialog closes in every case.
                if(webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject data = new JSONObject();
                    try {
                        data.put("date", date);
                        // If dialog.getUrl() returns null, JSONObject.put removes the key, so the
                        // saved record holds only the date.
                        data.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "User clicked checkbox. save info.\n" + data);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), data);
                }
                dialog.close();
            }
        });


        notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
        if(notShowTodayTextView == null) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }
        // The label text can be replaced by the "nm_common_webview_not_show_today" string from
        // resourceContext. A missing resource is caught, and an empty string keeps the label's
        // existing text.
        if(this.resourceContext != null) {
            try {
                String notShowTodayText = this.resourceContext.getString(Utils.getStringId(this.resourceContext, "nm_common_webview_not_show_today"));
                if(!TextUtils.isEmpty(notShowTodayText)) {
                    notShowTodayTextView.setText(notShowTodayText);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Tapping the label does the same as tapping the checkbox: save the record when a URL is
        // loaded, then close.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject data = new JSONObject();
                    try {
                        data.put("date", date);
                        data.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "User clicked checkbox. save info.\n" + data);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), data);
                }
                dialog.close();
            }
        });
    }

    private void initErrorView() {
         this.errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "bns_webview_error_layout"));
        if(this.errorView == null) {
            Log.w(TAG, "bns_webview_error_layout is not found. bns_webview.xml is modified?");
            return;
        }

        // The error message is expected to be the second child (index 1). With fewer than two
        // children, or a non-TextView at that index, the layout's text stays.
        if(((ViewGroup)this.errorView).getChildCount() >= 2) {
            View child = ((ViewGroup)this.errorView).getChildAt(1);
            if(child != null && child instanceof TextView) {
                if(this.resourceContext != null) {
                    try {
                        String errorMessage = this.resourceContext.getString(Utils.getStringId(this.resourceContext, "nm_uiview_network_error"));
                        if(!TextUtils.isEmpty(errorMessage)) {
                            ((TextView)child).setText(errorMessage);
                        }

                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping the error view only reloads the WebView; this class never shows or hides the
        // error view itself.
        this.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "errorView click");
                if(webView != null) {
                    webView.reload();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
        if(this.webViewView == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. bns_webview.xml is modified?");
            return;
        }

        // The WebView is removed from its old parent first, because addView rejects a child that
        // already has a parent; the cast assumes that parent is a FrameLayout. Index 0 places it
        // first among the container's children, so the other children draw over it.
        if(webView != null) {
            if(webView.getParent() != null) {
                ((FrameLayout) webView.getParent()).removeView(webView);
            }
            webViewView.addView(webView, 0);
        }

        // If this frame is missing, the full-screen container is not attached.
        FrameLayout frameLayout = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if(frameLayout == null) {
            Log.w(TAG, "nm_common_webview_Frame is not found. bns_webview.xml is modified?");
            return;
        }

        // It is detached the same way as the WebView, then appended last, so it draws above the
        // frame's other children.
        if(this.fullScreenView != null) {
            if(this.fullScreenView.getParent() != null) {
                ((FrameLayout)this.fullScreenView.getParent()).removeView(this.fullScreenView);
            }
            frameLayout.addView(fullScreenView);
        }
    }

    /**
     * Getters return null for any view that was not found, and for all views when the constructor
     * got a null dialog. The close, browser and share buttons and the "not show today" views have
     * no getter.
     */
    public WebView getWebView() {
        return this.webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return this.webViewView;
    }

    public FrameLayout getFullScreenView() {
        return this.fullScreenView;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public LinearLayout getControllerLayout() {
        return this.controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return this.backPressedButton;
    }

    public ImageButton getForwardButton() {
        return this.forwardButton;
    }

    public ImageButton getRefreshButton() {
        return this.refreshButton;
    }

    public ImageButton getStopButton() {
        return this.stopButton;
    }

    public Button getFloatingBackButton() {
        return this.floatingBackButton;
    }

    public LinearLayout getTitlebarLayout() {
        return this.titlebarLayout;
    }

    public TextView getTitleTextView() {
        return this.titleTextView;
    }

    public View getErrorView() {
        return this.errorView;
    }
}
