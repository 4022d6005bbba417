/*
 * Builds the behaviour of a web view dialog. The constructor stores the activity, context, dialog,
 * WebView, an extra frame and an optional configuration. init then looks up each child view by
 * resource name through the dialog and sets its visibility, enabled state and click listeners from
 * the configuration. The WebView and the frame are moved into containers found in the dialog.
 * Listeners read the fields at click time to drive the WebView, open intents for the current URL,
 * or close the dialog after saving a date and URL record.
 */
package net.zalvovan.crash.uiview.webview;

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
import android.util.DisplayMetrics;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalvovan.crash.uiview.CommonWebViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewLayout {

    private static final String TAG = "net.zalvovan.crash.uiview.a.f";

    // Parent information
    private Activity activity = null;
    /**
     * Used only to read string resources; when null, the error message and the not-show-today
     * label keep the text set in the layout.
     */
    private Context context = null;
    /**
     * Every view lookup goes through this dialog, and the close controls call its closeDialog.
     * When it is null the constructor skips init, so every view field stays null.
     */
    private CommonWebViewDialog2 host = null;
    /**
     * May be null; each listener checks it at click time before using it.
     */
    private WebView webView = null;
    /**
     * Found in the dialog by setupWebView, which places webView inside it.
     */
    private FrameLayout webViewContainer = null;
    /**
     * Supplied by the caller; setupWebView moves it into the dialog's frame container.
     */
    private FrameLayout webViewFrame = null;
    /**
     * Null behaves as if every option were off: the title bar, controller bar and not-show-today
     * row are hidden, and neither stroke view is colored.
     */
    private CommonWebViewConfiguration configuration = null;

    // Views
    private ProgressBar progressBar = null;                                 // "nm_common_webview_progressbar"
    private LinearLayout controllerBar = null;                              // "nm_common_webview_controller"
    private ImageButton backPressedButton = null;                           // "nm_common_webview_backpressed"
    private ImageButton forwardButton = null;                               // "nm_common_webview_forward"
    private ImageButton refreshButton = null;                               // "nm_common_webview_refresh"
    private ImageButton stopButton = null;                                  // "nm_common_webview_stop"
    private ImageButton browserButton = null;                               // "nm_common_webview_browser"
    private ImageButton shareButton = null;                                 // "nm_common_webview_share"

    private Button floatingBackButton = null;                               // "nm_common_webview_floating_back"

    private LinearLayout titleBar = null;                                   // "nm_common_webview_titlebar"
    private TextView titleView = null;                                      // "nm_common_webview_title"
    private View errorLayout = null;                                        // "nm_common_webview_error_layout"

    private Button closeButton = null;                                      // "nm_common_webview_close"

    private RelativeLayout notShowTodayLayout = null;                              // "nm_common_webview_not_show_today"
    private CheckBox notShowTodayCheckBox = null;                              // "nm_common_webview_checkbox"
    private TextView notShowTodayText = null;                              // "nm_common_webview_textview"

    /**
     * init runs only when host is non-null, because every lookup needs it. activity must be
     * non-null whenever host is, since each lookup calls activity.getApplicationContext().
     */
    public WebViewLayout(Activity activity, Context context, CommonWebViewDialog2 host, WebView webView, FrameLayout webViewFrame, CommonWebViewConfiguration configuration) {
        this.activity = activity;
        this.context = context;
        this.host = host;
        this.webView = webView;
        this.configuration = configuration;
        this.webViewFrame = webViewFrame;

        if (this.host != null) {
            init();
        }
    }

    /**
     * Order matters in one place: setupWebView runs before setupFloatingBackButton, because that
     * step asks the WebView whether it can go back.
     */
    public void init() {
        setupCloseButton();

        setupTitleBar();
        setupStrokeColor();

        setupErrorLayout();

        setupWebView();

        setupFloatingBackButton();

        setupControllerBar();

        setupProgressBar();

        setupNotShowToday();
    }

    private void setupCloseButton() {
        // Ids are resolved by name at run time against the application package. A renamed or
        // removed id in the layout shows up as this warning, not as a compile error.
        this.closeButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (this.closeButton == null) {
            Logger.warning("nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : closeButton");
                host.closeDialog();
            }
        });
    }

    private void setupTitleBar() {
        this.titleBar = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (this.titleBar == null) {
            Logger.warning("nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.titleView = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_title"));
        if (this.titleView == null) {
            Logger.warning("nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            // Returning here leaves the title bar at the visibility set in the layout, even if the
            // configuration turns it off.
            return;
        }

        if (this.configuration != null && this.configuration.isUseTitleBar()) {
            this.titleBar.setVisibility(View.VISIBLE);
        } else {
            this.titleBar.setVisibility(View.GONE);
        }
    }

    private void setupStrokeColor() {
        // A null or empty configured color falls back to the default #FFCC00.
        String strokeColor = this.configuration == null ? null : this.configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        // The title stroke view is colored only when the title bar is used.
        if (this.configuration != null && this.configuration.isUseTitleBar()) {
            View view = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
            if (view == null) {
                Logger.warning("nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                // This return also skips the dimmed stroke step below. A missing title stroke view
                // therefore leaves the dim border unstyled as well.
                return;
            }

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // NumberFormatException is a subclass of it. In either case the default color is used
            // instead.
            try {
                view.setBackgroundColor(Color.parseColor(strokeColor));
            } catch (NumberFormatException nfe) {
                view.setBackgroundColor(Color.parseColor("#FFCC00"));
            } catch (IllegalArgumentException iae) {
                view.setBackgroundColor(Color.parseColor("#FFCC00"));
            }
        }


        if (this.configuration != null && this.configuration.isUseDim()) {
            View view = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
            if (view == null) {
                Logger.warning("nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // Example: on a 480 dpi screen, 6 dp becomes 6 * 480 / 160 = 18 pixels.
            final int strokeWidth = dpToPixels(6.0f, this.host.getContext());
            // A non-null background must be a GradientDrawable for this cast to succeed. A null
            // background passes the cast and is skipped below.
            GradientDrawable background = (GradientDrawable) view.getBackground();
            if (background != null) {

                try {
                    background.setStroke(strokeWidth, Color.parseColor(strokeColor));
                } catch (NumberFormatException nfe) {
                    background.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                } catch (IllegalArgumentException iae) {
                    background.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    private void setupFloatingBackButton() {
        this.floatingBackButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if (this.floatingBackButton == null) {
            Logger.warning("floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : floatingBackButton");
                // Does nothing when the WebView has no back history.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        if (this.configuration != null) {
            // Only without dim and with the not-show-today row does the button get a bottom margin
            // of 16 pixels. The layout params must be LinearLayout params, which holds only when
            // its parent is a LinearLayout.
            if (!this.configuration.isUseDim() && this.configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.floatingBackButton.getLayoutParams();
                params.bottomMargin = 16;
                this.floatingBackButton.setLayoutParams(params);
            }

            // The button is shown only if the WebView already has back history when this runs.
            // This method never hides it, so otherwise it keeps the visibility from the layout.
            if (this.configuration.isUseFloatingBackButton()) {
                if (this.webView != null && this.webView.canGoBack()) {
                    this.floatingBackButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each lookup below returns on failure. A missing view leaves every later button without a
     * listener and skips the configuration block at the end, so the bar keeps the visibility from
     * the layout.
     */
    private void setupControllerBar() {
        // Controller Bar
        this.controllerBar = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if (this.controllerBar == null) {
            Logger.warning("nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Back pressed button
        this.backPressedButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
        if (this.backPressedButton == null) {
            Logger.warning("nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : backPressedButton");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // forward button
        this.forwardButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_forward"));
        if (this.forwardButton == null) {
            Logger.warning("nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : forwardButton");
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // refresh/stop button
        this.refreshButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_refresh"));
        if (this.refreshButton == null) {
            Logger.warning("nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Reloading swaps refresh for stop. Both fields are read at click time, so stopButton,
        // which is assigned only after this listener is set, is available by then.
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : refreshButton");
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

        // A failure here also leaves the refresh button's swap half done: refresh hides itself on
        // click, but no stop button appears.
        this.stopButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_stop"));
        if (this.stopButton == null) {
            Logger.warning("nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }

        // The reverse of refresh: stops the page load and shows the refresh button again. No code
        // in this class swaps them back when a load finishes.
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : stopButton");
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

        // Browser button
        this.browserButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_browser"));
        if (this.browserButton == null) {
            Logger.warning("nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : browserButton");
                if (webView != null) {
                    // Opens the page the WebView shows now, not necessarily the first URL, in any
                    // app that handles ACTION_VIEW. If no app handles it, the exception is only
                    // printed.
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

        // Share button
        this.shareButton = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_share"));
        if (this.shareButton == null) {
            Logger.warning("nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }

        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Sends the current URL as plain text straight to a matching activity,
                            // without a chooser. If none exists, the exception is only printed.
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

        // Once the controller bar is in use, getControllerBarConfiguration() must return non-null,
        // because every call below dereferences it without a check.
        if (this.configuration != null && this.configuration.isUseControllerBar()) {
            this.controllerBar.setVisibility(View.VISIBLE);

            // back button
            if (this.configuration.getControllerBarConfiguration().isUseBackButton()) {
                this.backPressedButton.setEnabled(true);
            } else {
                this.backPressedButton.setEnabled(false);
            }

            // forward button
            if (this.configuration.getControllerBarConfiguration().isUseForwardButton()) {
                this.forwardButton.setEnabled(true);
            } else {
                this.forwardButton.setEnabled(false);
            }

            // refresh button
            if (this.configuration.getControllerBarConfiguration().isUseRefreshButton()) {
                this.stopButton.setVisibility(View.VISIBLE);
                this.refreshButton.setVisibility(View.GONE);

                this.stopButton.setEnabled(true);
                this.refreshButton.setEnabled(true);
            } else {
                this.stopButton.setVisibility(View.VISIBLE);
                this.refreshButton.setVisibility(View.GONE);

                this.stopButton.setEnabled(false);
                this.refreshButton.setEnabled(false);
            }

            if (this.configuration.getControllerBarConfiguration().isUseBrowserButton()) {
                this.browserButton.setEnabled(true);
            } else {
                this.browserButton.setEnabled(false);
            }

            if (this.configuration.getControllerBarConfiguration().isUseShareButton()) {
                this.shareButton.setEnabled(true);
            } else {
                this.shareButton.setEnabled(false);
            }
        } else {
            this.controllerBar.setVisibility(View.GONE);
        }
    }

    private void setupProgressBar() {
        this.progressBar = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if (this.progressBar == null) {
            Logger.warning("nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Hidden at setup; other code reaches it through getProgressBar.
        this.progressBar.setVisibility(View.GONE);
    }

    private void setupNotShowToday() {
        this.notShowTodayLayout = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if (this.notShowTodayLayout == null) {
            Logger.warning("nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }
        // The row's visibility is set before the checkbox and label lookups, so it keeps this
        // visibility even if those lookups fail.
        if (this.configuration != null && this.configuration.isUseNotShowToday()) {
            this.notShowTodayLayout.setVisibility(View.VISIBLE);
        } else {
            this.notShowTodayLayout.setVisibility(View.GONE);
        }

        this.notShowTodayCheckBox = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
        if (this.notShowTodayCheckBox == null) {
            Logger.warning("nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // The guard checks the WebView's current URL, but the saved record uses host.getUrl(). If
        // a put throws JSONException, the partly filled object is still saved.
        this.notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    // The pattern yyyyMMdd gives eight digits, year then month then day, from the
                    // device clock in the default locale.
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

                    JSONObject info = new JSONObject();
                    try {
                        info.put("date", date);
                        info.put("url", host.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Logger.verbose("User clicked checkbox. save info.\n"+info);
                    UrlDateCache.saveUrlDate(activity.getApplicationContext(), info);
                }

                // The dialog closes whether or not a record was saved.
                host.closeDialog();
            }
        });

        this.notShowTodayText = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_textview"));
        if (this.notShowTodayText == null) {
            Logger.warning("nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }
        if(context != null) {
            try {
                // getStringResourceId returns 0 when no string with that name exists. getString(0)
                // then throws Resources.NotFoundException, which is caught, so the label keeps its
                // text from the layout.
                String notShowTodayTextString = context.getString(getStringResourceId(context ,"nm_common_webview_not_show_today"));
                if(!TextUtils.isEmpty(notShowTodayTextString)) {
                    this.notShowTodayText.setText(notShowTodayTextString);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        // Tapping the label does the same as tapping the checkbox: save the date record if there
        // is a URL, then close.
        this.notShowTodayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

                    JSONObject info = new JSONObject();
                    try {
                        info.put("date", date);
                        info.put("url", host.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Logger.verbose("User clicked checkbox. save info.\n"+info);
                    UrlDateCache.saveUrlDate(activity.getApplicationContext(), info);
                }

                host.closeDialog();
            }
        });
    }

    private void setupErrorLayout() {
        this.errorLayout = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
        if (this.errorLayout == null) {
            Logger.warning("nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        // The message TextView is expected to be the error layout's second child. With fewer
        // children, or a non-TextView in that slot, the text is left as it is.
        if(((ViewGroup)this.errorLayout).getChildCount() >= 2) {
            View errorMessageView = ((ViewGroup)this.errorLayout).getChildAt(1);
            if(errorMessageView != null && errorMessageView instanceof TextView) {
                if(context != null) {
                    try {
                        String encodeString = context.getString(getStringResourceId(context ,"nm_uiview_network_error"));
                        if(!TextUtils.isEmpty(encodeString)) {
                            ((TextView)errorMessageView).setText(encodeString);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping anywhere on the error layout retries the page with a reload. Showing and hiding
        // this layout is not done in this class.
        this.errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.verbose("errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        this.webViewContainer = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_webview"));
        // Returning here also skips moving webViewFrame below.
        if (this.webViewContainer == null) {
            Logger.warning("nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (this.webView != null) {

            // A view can have only one parent, so the WebView is detached first. The cast requires
            // its current parent to be a FrameLayout.
            if(this.webView.getParent() != null) {
                ((FrameLayout)this.webView.getParent()).removeView(this.webView);
            }
            // Index 0 puts the WebView under any views already in the container, so overlays
            // declared in the layout draw on top of it.
            this.webViewContainer.addView(this.webView, 0);

        }

        FrameLayout dimContainer = this.host.findViewById(getIdResourceId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if(dimContainer == null) {
            Logger.warning("nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
            return;
        }

        if(this.webViewFrame != null) {
            // Same detach step as for the WebView; any current parent must be a FrameLayout.
            if(this.webViewFrame.getParent() != null) {
                ((FrameLayout)this.webViewFrame.getParent()).removeView(this.webViewFrame);
            }
            // Added last, so the frame draws above the container's other children.
            dimContainer.addView(this.webViewFrame);
        }
    }

    /**
     * This getter and every other view getter below return null if init did not run, or if this
     * view's lookup, or an earlier lookup in the same setup method, failed.
     */
    public FrameLayout getWebViewContainer() {
        return this.webViewContainer;
    }

    public FrameLayout getWebViewFrame() {
        return this.webViewFrame;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public LinearLayout getControllerBar() {
        return this.controllerBar;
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

    public LinearLayout getTitleBar() {
        return this.titleBar;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public View getErrorLayout() {
        return this.errorLayout;
    }

    /**
     * getIdentifier looks the name up in the context's own package and returns 0 when no such id
     * exists.
     */
    public int getIdResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public int dpToPixels(float dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The result is truncated toward zero; densityDpi is divided by the 160 dpi baseline,
        // DENSITY_DEFAULT.
        return (int) (dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
