/*
 * Binds a web-view screen's layout to its behavior: it finds the title bar, close button, stroke,
 * error view, WebView container, floating back button, controller bar, progress bar and "not show
 * today" row inside an inflated view. It wires their click handlers and sets their visibility from
 * the configuration. The constructor runs this setup only when a fragment is supplied, and each
 * init step logs a warning and stops at the first view it cannot find. The caller's WebView and
 * full-screen view are moved into this layout after being detached from any earlier parent. Click
 * handlers read the shared webView, fragment and activity fields when clicked, and getters expose
 * the bound views so other code can drive them.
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
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.zalvovan.commonwebview.R;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.commonwebview.CommonWebViewDataManager;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewFrame {
    /**
     * Log tag built from the fully qualified name of CommonWebViewLayout, so log lines from this
     * class appear under that name.
     */
    private static final String TAG = CommonWebViewLayout.class.getName();

    /**
     * Activity used to start the browser and share intents, and to reach the application context
     * when the dismissal record is saved.
     */
    private Activity activity;
    /**
     * Context in which string resources are looked up by name; when null, the error and
     * not-show-today texts keep their layout defaults.
     */
    private Context resourceContext = null;
    /**
     * WebView supplied by the caller; every navigation handler checks it for null when clicked
     * rather than during setup.
     */
    private WebView webView = null;
    /**
     * Container found during initWebView and exposed through getWebViewFrameLayout; it stays null
     * if that id is absent from the layout.
     */
    private FrameLayout webViewView = null;
    /**
     * View for full-screen content supplied by the caller, moved into the frame with id
     * nm_common_webview_Frame.
     */
    private FrameLayout fullScreenView = null;


    /* Error View */
    private View errorView = null;

    /* Progress Bar & Controller Bar Layout */
    private ProgressBar progressBar = null;
    /**
     * Controller bar row; its visibility and the buttons' enabled states are set only after all
     * six buttons have been found.
     */
    private LinearLayout controllerLayout = null;
    private ImageButton backPressedButton = null;
    private ImageButton forwardButton = null;
    /**
     * Refresh and stop share one place in the bar: each handler hides its own button and shows the
     * other.
     */
    private ImageButton refreshButton = null;
    private ImageButton browserButton = null;
    private ImageButton shareButton = null;
    private ImageButton stopButton = null;

    /* Not Show Today Layout */
    private CheckBox notShowTodayCheckBox = null;
    private TextView notShowTodayTextView = null;
    /**
     * Row holding the checkbox and label; each dismisses the fragment when tapped.
     */
    private RelativeLayout notShowToday = null;

    /* Floating Back Button */
    private Button floatingBackButton = null;

    /* Titlebar Layout */
    private LinearLayout titlebarLayout = null;
    /**
     * Title text view is only located here and never given text by this class; getTitleTextView
     * hands it to other code.
     */
    private TextView titleTextView = null;
    private Button closeButton = null;

    /**
     * Fragment hosting this layout; close, back-at-first-page and not-show-today actions dismiss
     * it, and the stroke step uses its activity for the dp conversion.
     */
    private CommonWebViewFragment fragment = null;
    /**
     * Configuration read once during setup; when null, the close button, title bar, controller bar
     * and not-show-today row are hidden, no stroke is colored and swipe refresh stays enabled.
     */
    private CommonWebViewConfiguration configuration = null;

    /* swipeRefreshLayout */
    protected SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Stores all collaborators first because the init steps and click handlers read these fields.
     * With a null fragment no views are bound, so every getter returns null except getWebView and
     * getFullScreenView.
     */
    public CommonWebViewFrame(final Activity activity, final Context resourceContext, CommonWebViewFragment _fragment, WebView _webView, FrameLayout fullScreenView, final CommonWebViewConfiguration configuration, View view) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.fragment = _fragment;
        this.webView = _webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        if (_fragment != null) {
            initLayout(view);
        }
    }

    /**
     * Initialize all the views.
     */
    public void initLayout(View view) {
        // Each step touches only its own views and returns from its own method on a missing id, so
        // one step stopping early does not stop the later ones.
        initCloseButton(view);
        initTitleBar(view);
        initStroke(view);
        initErrorView(view);
        initWebView(view);
        initFloatingBack(view);
        initController(view);
        initProgressBar(view);
        initNotShowToday(view);
    }

    /**
     * Initialize a close button that dismisses the fragment.
     */
    private void initCloseButton(View view) {
        // A missing close button skips both the visibility rule and the listener.
        closeButton = (Button) view.findViewById(R.id.nm_common_webview_close);
        if (closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. bns_webview.xml is modified?");
            return;
        }

        // Shown only when the configuration asks for the partial close button; otherwise GONE, so
        // it takes no layout space.
        if (configuration != null && configuration.isUsePartialCloseButton()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                // Delegates to the overridable onClickCloseButton so a subclass can change what
                // closing does.
                onClickCloseButton(v);
            }
        });
    }

    /**
     * Initialize the title bar.
     *
     */
    private void initTitleBar(View view) {
        // If either the bar or its title text is missing, the method returns before setting
        // visibility, and the bar keeps whatever visibility the layout declares.
        titlebarLayout = (LinearLayout) view.findViewById(R.id.nm_common_webview_titlebar);
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. bns_webview.xml is modified?");
            return;
        }

        titleTextView = (TextView) view.findViewById(R.id.nm_common_webview_title);
        if (titleTextView == null) {
            Log.w(TAG, "nm_common_webview_title is not found. bns_webview.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize a Stroke.
     *
     */
    private void initStroke(View view) {
        // A null configuration or an empty configured color both fall back to #FFCC00 before
        // parsing.
        String color = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(color))
            color = "#FFCC00";

        // The title stroke is colored only when the title bar is used; a missing stroke view
        // returns here and so also skips the dimmed stroke below.
        if (configuration != null && configuration.isUseTitleBar()) {
            View strokeView = (View) view.findViewById(R.id.nm_common_webview_title_stroke_view);
            if (strokeView == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. bns_webview.xml is modified?");
                return;
            }

            int parseColor;
            // Color.parseColor throws IllegalArgumentException for text it cannot read, such as
            // "#12" or an unknown name, and both catch clauses then paint the default color.
            // NumberFormatException is a subclass, so the second clause alone would cover both
            // cases.
            try {
                parseColor = Color.parseColor(color);
                strokeView.setBackgroundColor(parseColor);
            } catch (NumberFormatException e) {
                parseColor = Color.parseColor("#FFCC00");
                strokeView.setBackgroundColor(parseColor);
            } catch (IllegalArgumentException e) {
                parseColor = Color.parseColor("#FFCC00");
                strokeView.setBackgroundColor(parseColor);
            }
        }

        // The dimmed border depends only on the dim flag, not on the title bar flag, and uses the
        // same color with the same fallback.
        if (configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = (View) view.findViewById(R.id.nm_common_webview_dimmed_stroke_view);
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. bns_webview.xml is modified?");
                return;
            }

            // Border width is 6 dp converted to pixels. This needs a fragment attached to an
            // activity, which holds when setup runs from the constructor.
            int width = Utils.dpToPixel(6.0F, fragment.getActivity().getApplicationContext());
            // The cast requires the dimmed view's background to be a GradientDrawable; a view with
            // no background is left unstroked.
            GradientDrawable strokeDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
            if (strokeDrawable != null) {
                int parseColor;
                try {
                    parseColor = Color.parseColor(color);
                    strokeDrawable.setStroke(width, parseColor);
                } catch (NumberFormatException e) {
                    parseColor = Color.parseColor("#FFCC00");
                    strokeDrawable.setStroke(width, parseColor);
                } catch (IllegalArgumentException e) {
                    parseColor = Color.parseColor("#FFCC00");
                    strokeDrawable.setStroke(width, parseColor);
                }
            }
        }
    }

    /**
     * Initialize a floatingBackButton that moves to the previous page.
     *
     */
    private void initFloatingBack(View view) {
        floatingBackButton = (Button) view.findViewById(R.id.nm_common_webview_floating_back);
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. bns_webview.xml is modified?");
            return;
        }

        floatingBackButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");

                // Goes back only when history exists. Unlike the controller's back button, it
                // never dismisses the fragment.
                if (webView != null && webView.canGoBack()) {
                    /* back process */
                    webView.goBack();
                }
            }
        });

        if (configuration != null) {
            // With the not-show-today row shown and no dim border, the bottom margin is set to 16.
            // Layout margins are in pixels, and the cast requires the button's parent to be a
            // LinearLayout.
            if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                lp.bottomMargin = 16;
                floatingBackButton.setLayoutParams(lp);
            }
            // The button is only ever made visible here, never hidden, so it keeps the layout's
            // visibility unless the flag is set and a WebView exists.
            if (configuration.isUseFloatingBackButton() && webView != null) {
                floatingBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialize the controller bar.
     *
     */
    private void initController(View view) {
        // Each button lookup returns early when the button is missing. That leaves the later
        // buttons without listeners and skips the visibility and enabled rules at the end of this
        // method.
        controllerLayout = (LinearLayout) view.findViewById(R.id.nm_common_webview_controller);
        if (controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. bns_webview.xml is modified?");
            return;
        }

        backPressedButton = (ImageButton) view.findViewById(R.id.nm_common_webview_backpressed);
        if (backPressedButton == null) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. bns_webview.xml is modified?");
            return;
        }

        backPressedButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");

                // On the first page of history, back closes the whole screen instead of doing
                // nothing.
                if (webView != null && webView.canGoBack()) {
                    /* back process */
                    webView.goBack();
                } else {
                    fragment.dismiss();
                }
            }
        });

        forwardButton = (ImageButton) view.findViewById(R.id.nm_common_webview_forward);
        if (forwardButton == null) {
            Log.w(TAG, "nm_common_webview_forward is not found. bns_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");

                if (webView != null && webView.canGoForward()) {
                    /* forward process */
                    webView.goForward();
                }
            }
        });

        refreshButton = (ImageButton) view.findViewById(R.id.nm_common_webview_refresh);
        if (refreshButton == null) {
            Log.w(TAG, "nm_common_webview_refresh is not found. bns_webview.xml is modified?");
            return;
        }

        refreshButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                // Reload swaps refresh for stop, so the bar offers stop while the page reloads;
                // the stop handler swaps them back.
                if (webView != null) {
                    webView.reload();
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }

                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        stopButton = (ImageButton) view.findViewById(R.id.nm_common_webview_stop);
        if (stopButton == null) {
            Log.w(TAG, "nm_common_webview_stop is not found. bns_webview.xml is modified?");
            return;
        }

        stopButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    if (stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }

                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        browserButton = (ImageButton) view.findViewById(R.id.nm_common_webview_browser);
        if (browserButton == null) {
            Log.w(TAG, "nm_common_webview_browser is not found. bns_webview.xml is modified?");
            return;
        }

        browserButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");

                if (webView != null) {
                    // Opens the current page in another app through ACTION_VIEW. When no app can
                    // handle it, the exception is printed and nothing else happens.
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        shareButton = (ImageButton) view.findViewById(R.id.nm_common_webview_share);
        if (shareButton == null) {
            Log.w(TAG, "nm_common_webview_share is not found. bns_webview.xml is modified?");
            return;
        }

        shareButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");

                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Sends the current URL as plain text through ACTION_SEND; an empty
                            // URL sends nothing.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Enabled flags come from the controller bar sub-configuration. If that is null, the bar
        // is shown with every button in its layout state.
        if (configuration != null && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);
            if (configuration.getControllerBarConfiguration() != null) {
                if (configuration.getControllerBarConfiguration().isUseBack()) {
                    backPressedButton.setEnabled(true);
                } else {
                    backPressedButton.setEnabled(false);
                }

                if (configuration.getControllerBarConfiguration().isUseForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }

                // Either branch shows stop and hides refresh; the flag only decides whether the
                // pair is enabled.
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    stopButton.setEnabled(true);
                    refreshButton.setEnabled(true);
                }else {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    stopButton.setEnabled(false);
                    refreshButton.setEnabled(false);
                }

                if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                    browserButton.setEnabled(true);
                } else {
                    browserButton.setEnabled(false);
                }

                if (configuration.getControllerBarConfiguration().isUseShare()) {
                    shareButton.setEnabled(true);
                } else {
                    shareButton.setEnabled(false);
                }
            }
        }else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the progress bar displayed at the time of web load.
     */
    private void initProgressBar(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.nm_common_webview_progressbar);
        if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. bns_webview.xml is modified?");
            return;
        }

        // Hidden at setup; other code reaches it through getProgressBar.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Initialize the "not show today" layout. Clicking its checkbox or text
     * saves the current date and url, then dismisses the fragment.
     */
    private void initNotShowToday(View view) {
        notShowToday = (RelativeLayout) view.findViewById(R.id.nm_common_webview_not_show_today);
        if (notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. bns_webview.xml is modified?");
            return;
        }

        // Visibility is set before the child lookups, so it holds even if the checkbox or label is
        // missing.
        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox) view.findViewById(R.id.nm_common_webview_checkbox);
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record is saved only when the WebView has a non-empty current URL, but the
                // fragment is dismissed either way.
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    // The yyyyMMdd pattern gives eight digits (year, then month, then day) in the
                    // device's default locale and time zone.
                    String datePattern = "yyyyMMdd";
                    String current = new SimpleDateFormat(datePattern, Locale.getDefault()).format(new Date());

                    JSONObject param = new JSONObject();
                    try {
                        param.put("date", current);
                        // The stored url comes from fragment.getUrl(); the WebView URL above only
                        // serves as the guard.
                        param.put("url", fragment.getUrl());
                    } catch (JSONException e) {
                        // After a JSONException the stack trace is printed, and the object,
                        // possibly partly filled, is still saved.
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + param);

                    // Persistence is left to CommonWebViewDataManager; this handler only builds
                    // the date and url object.
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), param);
                }

                fragment.dismiss();
            }
        });

        notShowTodayTextView = (TextView) view.findViewById(R.id.nm_common_webview_textview);
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // The label is looked up by resource name in resourceContext. If getString throws
        // Resources.NotFoundException, the trace is printed and the layout text stays.
        if (resourceContext != null) {
            try {
                String notShowToday = resourceContext.getString(Utils.getStringId(resourceContext, "nm_common_webview_not_show_today"));
                if (!TextUtils.isEmpty(notShowToday)) {
                    notShowTodayTextView.setText(notShowToday);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Same action as the checkbox, so tapping the label also saves the record and dismisses.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String datePattern = "yyyyMMdd";
                    String current = new SimpleDateFormat(datePattern, Locale.getDefault()).format(new Date());

                    JSONObject param = new JSONObject();
                    try {
                        param.put("date", current);
                        param.put("url", fragment.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + param);

                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), param);
                }

                fragment.dismiss();
            }
        });
    }

    /**
     * Initialize the view displayed on error.
     *
     */
    private void initErrorView(View view) {
        errorView = view.findViewById(R.id.bns_webview_error_layout);
        if (errorView == null) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. bns_webview.xml is modified?");
            return;
        }

        // The message text is taken to be the second child of the error layout. With fewer than
        // two children, or a non-TextView there, the text is left alone. The cast requires the
        // error layout to be a ViewGroup.
        final View layoutView = ((ViewGroup) errorView).getChildCount() >= 2 ? ((ViewGroup) errorView).getChildAt(1) : null;
        if (layoutView != null && layoutView instanceof TextView) {
            if (resourceContext != null) {
                try {
                    String networkError = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                    if (!TextUtils.isEmpty(networkError)) {
                        ((TextView) layoutView).setText(networkError);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        /* init retry button */
        Button retryButton = (Button) view.findViewById(R.id.bns_webview_error_reload);
        // Without a retry button the message is still set, but no reload action is wired.
        if (retryButton == null) {
            Log.w(TAG, "nm_common_webview_error_reload is not found. bns_webview.xml is modified?");
            return;
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                // Retry only reloads; this handler does not change errorView's visibility.
                if (webView != null)
                    webView.reload();
            }
        });
    }

    /**
     * Initialize the WebView.
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View view) {

        /* find WebView container */
        webViewView = (FrameLayout) view.findViewById(R.id.nm_common_webview_webview);
        if (webViewView == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. bns_webview.xml is modified?");
            return;
        }

        /* init swipe refresh */

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.nm_common_webview_swiperefresh);
        // Returning here also skips adding the WebView and full-screen view, so a layout without
        // the swipe container shows neither.
        if (swipeRefreshLayout == null) {
            Log.w(TAG, "nm_common_webview_swiperefresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Pull-to-refresh reloads the page; the refreshing indicator is not reset anywhere in this
        // class.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // Swipe refresh is off in partial and new-tab modes and on otherwise, including when the
        // configuration is null.
        if (configuration != null && (configuration.isUsePartial() || configuration.isUseNewTab())) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }

        if (webView != null) {
            // A view can have only one parent, so the WebView is detached before being reused;
            // addView would throw IllegalStateException otherwise. The cast requires that earlier
            // parent to be a SwipeRefreshLayout.
            if (webView.getParent() != null)
                ((SwipeRefreshLayout) webView.getParent()).removeView(webView);
            // Index 0 puts the WebView first among the container's children, so the container's
            // other children draw above it.
            swipeRefreshLayout.addView(webView, 0);
        }

        FrameLayout flFrame = (FrameLayout) view.findViewById(R.id.nm_common_webview_Frame);
        if (flFrame == null) {
            Log.w(TAG, "nm_common_webview_Frame is not found. bns_webview.xml is modified?");
            return;
        }

        // The full-screen view is likewise detached from its old FrameLayout parent and appended
        // last, so it draws above the frame's other children.
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null)
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
            flFrame.addView(fullScreenView);
        }
    }

    /**
     * Returns the WebView given to the constructor, even when no layout was bound.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Null until initWebView finds the container.
     */
    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getErrorView() {
        return errorView;
    }

    /**
     * Called when the close button is clicked. Subclasses may override this.
     *
     */
    protected void onClickCloseButton(View view) {
        // Default close only dismisses; a null fragment makes it a no-op.
        if (fragment != null)
            fragment.dismiss();
    }

    /**
     * Overrides the configured visibility; ignored when the close button was not found.
     */
    public void setCloseButtonVisibility(int visibility) {
        if (closeButton != null)
            closeButton.setVisibility(visibility);
    }

    /**
     * Null if the layout lacks the swipe container or no layout was bound.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }
}
