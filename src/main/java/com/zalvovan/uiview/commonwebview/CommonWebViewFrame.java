/*
 * Builds and drives the controls around a WebView shown by CommonWebViewFragment: close button,
 * title bar with a colored stroke, dimmed border, floating back button, bottom controller bar,
 * progress bar, a skip-for-today row, an error layout, pull-to-refresh and a fullscreen overlay.
 * The constructor copies the url and configuration from the fragment. initView then looks up each
 * widget in the inflated layout, wires its click listener and sets its visibility from the
 * configuration. After that, the public set methods keep the widgets in step with the WebView as a
 * page loads, covering progress, title, history, loading state and errors. A shared ViewState
 * field decides which of the web view frame, the error layout and the fullscreen overlay is
 * showing.
 */
package com.zalvovan.uiview.commonwebview;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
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

import com.zalvovan.commonwebview.R;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;

/**
 * Every widget lookup tolerates a missing id: it logs a warning and leaves the field null, so
 * later methods null-check each widget before touching it.
 */
public class CommonWebViewFrame {
    private static final String TAG = CommonWebViewFrame.class.getName();

    protected CommonWebViewFragment fragment;
    /**
     * Page address taken from the fragment at construction; it is the key the skip-for-today
     * option saves, not whatever page the WebView has navigated to since.
     */
    protected String url;
    /**
     * Null when the fragment was null; each init step then treats the configurable features as off
     * and hides them.
     */
    protected CommonWebViewConfiguration configuration;
    /**
     * Starts NORMAL; read when the error and fullscreen views are initialised and by setErrorView,
     * written by setViewState, onClickErrorView and the fullscreen show and hide methods.
     */
    private ViewState viewState;

    /**
     * Fallback used when the configured stroke color is empty or cannot be parsed by
     * Color.parseColor.
     */
    private static final String DEFAULT_STROKE_COLOR = "#ffcc00";
    private static final int TITLE_MAX_LENGTH = 50;

    protected WebView webView;                      // webView
    protected Button closeButton;                   // 종료 버튼
    protected LinearLayout titlebarLayout;          // 상단 타이틀 바
    protected TextView titleTextView;               // 웹뷰에서 받아온 타이틀을 표시하는 텍스트뷰
    protected View titleStrokeView;                 // 타이틀 바 아래 stroke 색상 표시용 뷰
    protected View dimmedStrokeView;                // dim 사용 시 stroke 테두리를 표시하는 뷰
    protected Button floatingBackButton;            // floating back 버튼
    protected LinearLayout controllerLayout;        // 하단 컨트롤러 레이아웃
    protected ImageButton backButton;               // 하단 back 버튼
    protected ImageButton forwardButton;            // 하단 forward 버튼
    protected ImageButton refreshButton;            // 하단 refresh 버튼
    protected ImageButton stopButton;               // 하단 stop 버튼
    protected ImageButton browserButton;            // 하단 브라우저 버튼
    protected ImageButton shareButton;              // 하단 공유 버튼
    protected ProgressBar progressBar;              // 로딩 시 프로그래스바
    protected RelativeLayout notShowToday;          // 오늘 열지 않기 레이아웃
    protected CheckBox notShowTodayCheckBox;        // 오늘 열지 않기 체크박스
    protected TextView notShowTodayTextView;        // 오늘 열지 않기 텍스트뷰
    protected View errorView;                                                   // 오류 뷰
    protected FrameLayout fullScreenFrame;          // fullscreen 모드 일때 쓸 프레임
    protected RelativeLayout webViewFrame;          // web view frame container
    protected SwipeRefreshLayout swipeRefreshLayout; // swipe refresh layout

    /**
     * NORMAL shows the web view frame, ERROR swaps it for the error layout, FULLSCREEN marks that
     * a view is hosted in the fullscreen overlay.
     */
    public enum ViewState {
        NORMAL, FULLSCREEN, ERROR
    }

    /**
     * A null fragment leaves url and configuration null.
     */
    public CommonWebViewFrame(CommonWebViewFragment fragment) {
        this.fragment = fragment;

        if (fragment != null) {
            this.url = fragment.getUrl();
            this.configuration = fragment.getConfiguration();
        }

        this.viewState = ViewState.NORMAL;
    }

    /**
     * The WebView field is assigned before any init step because initFloatingBack checks it to
     * decide visibility and initWebView moves it into the pull-to-refresh layout. When view is
     * null only the WebView is stored and no widget is looked up. Running initView again on a new
     * layout reparents the WebView and reuses the fullscreen frame built the first time.
     */
    public void initView(View view, WebView webView) {
        this.webView = webView;

        if (view != null) {
            initCloseButton(view);
            initTitleBar(view);
            initDimmedStroke(view);
            initFloatingBack(view);
            initController(view);
            initProgressBar(view);
            initNotShowToday(view);
            initErrorView(view);
            initWebView(view);
            initFullScreenView(view);
        }
    }

    protected void initCloseButton(View view) {
        closeButton = (Button)view.findViewById(R.id.nm_common_webview_close);

        if(closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(TAG, "closeButton clicked");
                    onClickCloseButton(v);
                }
            });
        }
    }

    protected void initTitleBar(View view) {
        titlebarLayout = (LinearLayout)view.findViewById(R.id.nm_common_webview_titlebar);

        if(titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
        } else {
            // The bar is made visible only when the title text view and stroke view are both
            // found; if either is missing, the bar keeps whatever visibility the layout file gave
            // it.
            if (configuration == null || !configuration.isUseTitleBar()) {
                titlebarLayout.setVisibility(View.GONE);
            } else {
                titleTextView = (TextView) view.findViewById(R.id.nm_common_webview_title);
                if (titleTextView == null) {
                    Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
                } else {
                    titleStrokeView = (View) view.findViewById(R.id.nm_common_webview_title_stroke_view);
                    if (titleStrokeView == null) {
                        Log.w(TAG, "nm_common_webview_title_stroke_view is not found. nm_common_webview.xml is modified?");
                    } else {
                        String strokeColor = configuration.getStrokeColor();
                        if (TextUtils.isEmpty(strokeColor)) {
                            Log.w(TAG, "strokeColor is empty. use default stroke color.");
                            strokeColor = DEFAULT_STROKE_COLOR;
                        }

                        // Example: an empty color becomes #ffcc00, and a value such as "ffcc00"
                        // without the leading # is not a known color name, so parseColor throws
                        // and the default is used as well.
                        int strokeColorParsed = 0;
                        try {
                            strokeColorParsed = Color.parseColor(strokeColor);
                        } catch (IllegalArgumentException ex) {
                            Log.w(TAG, "strokeColor is wrong. use default stroke color.");
                            strokeColorParsed = Color.parseColor(DEFAULT_STROKE_COLOR);
                        }
                        titleStrokeView.setBackgroundColor(strokeColorParsed);

                        titlebarLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Draws the border around the dimmed popup using the same stroke color rules as the title bar;
     * when dim is off the view is not looked up and dimmedStrokeView stays null.
     */
    protected void initDimmedStroke(View view) {
        // dim 처리 되는 경우에만 stroke를 그린다.
        if (configuration != null && configuration.isUseDim()) {
            dimmedStrokeView = (View) view.findViewById(R.id.nm_common_webview_dimmed_stroke_view);
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
            } else {
                String strokeColor = configuration.getStrokeColor();
                if (TextUtils.isEmpty(strokeColor)) {
                    Log.w(TAG, "strokeColor is empty. use default stroke color.");
                    strokeColor = DEFAULT_STROKE_COLOR;
                }

                int strokeColorParsed = 0;
                try {
                    strokeColorParsed = Color.parseColor(strokeColor);
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "strokeColor is wrong. use default stroke color.");
                    strokeColorParsed = Color.parseColor(DEFAULT_STROKE_COLOR);
                }

                // Width comes from a dimension resource; if that resource is missing, the fallback
                // is Utils.dpToPixel(6.0f, ...) on the application context.
                int strokeWidthPixel = 0;
                try {
                    strokeWidthPixel = fragment.getResources().getDimensionPixelSize(R.dimen.nm_common_webview_dimmed_stroke_width);
                } catch (Resources.NotFoundException ex) {
                    Log.w(TAG, "nm_common_webview_dimmed_stroke_width is not found. nm_common_webview_dimens.xml is modified?");
                    strokeWidthPixel = Utils.dpToPixel(6.0f, fragment.getActivity().getApplicationContext());
                }

                // The background is cast to GradientDrawable, so the layout must give this view a
                // shape drawable; setStroke then changes the outline's width and color in place.
                GradientDrawable gradientDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
                if (gradientDrawable != null) {
                    gradientDrawable.setStroke(strokeWidthPixel, strokeColorParsed);
                }
            }
        }
    }

    protected void initFloatingBack(View view) {
        floatingBackButton = (Button)view.findViewById(R.id.nm_common_webview_floating_back);

        if(floatingBackButton == null) {
            Log.w(TAG, "nm_common_webview_floating_back is not found. nm_common_webview.xml is modified?");
        } else {
            floatingBackButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(TAG, "floatingBackButton clicked");
                    onClickFloatingBackButton(v);
                }
            });

            // The fallback margin of 16 is in raw pixels, because bottomMargin is in pixels,
            // unlike the dp-based fallback in initDimmedStroke. The layout params are cast to
            // LinearLayout.LayoutParams, so the button's parent has to be a LinearLayout.
            if (configuration != null && !configuration.isUseDim() && configuration.isUseNotShowToday()) {
                // dim 처리가 없고 오늘 열지 않기를 사용하는 경우, 위쪽으로 올린다.
                int margin = 0;
                try {
                    margin = fragment.getResources().getDimensionPixelSize(R.dimen.nm_common_webview_floating_back_with_today_bottom);
                } catch (Resources.NotFoundException ex) {
                    Log.w(TAG, "nm_common_webview_floating_back_with_today_bottom is not found. nm_common_webview_dimens.xml is modified?");
                    margin = 16;
                }

                LinearLayout.LayoutParams floatingBackButtonParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                floatingBackButtonParams.bottomMargin = margin;
                floatingBackButton.setLayoutParams(floatingBackButtonParams);
            }

            // This is only the initial state; setFloatingBack can show the button later, but no
            // method here hides it again.
            if (configuration != null && configuration.isUseFloatingBackButton()) {
                // floating back 버튼이 설정되어 있으면 webView가 있을 때만 표시한다.
                if (this.webView != null) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    floatingBackButton.setVisibility(View.GONE);
                }
            } else {
                floatingBackButton.setVisibility(View.GONE);
            }
        }
    }

    protected void initController(View view) {
        controllerLayout = (LinearLayout)view.findViewById(R.id.nm_common_webview_controller);

        if(controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
        } else {
            // The six buttons are looked up as a chain. A missing id stops the lookup of every
            // button after it, leaves their fields null, and leaves the controller at its layout
            // visibility, since the controller is made VISIBLE only once all six are found.
            if (configuration == null || !configuration.isUseControllerBar()) {
                controllerLayout.setVisibility(View.GONE);
            } else {
                backButton = (ImageButton) view.findViewById(R.id.nm_common_webview_backpressed);
                if (backButton == null) {
                    Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
                } else {
                    backButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onClickBackButton(v);
                        }
                    });

                    forwardButton = (ImageButton) view.findViewById(R.id.nm_common_webview_forward);
                    if (forwardButton == null) {
                        Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
                    } else {
                        forwardButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                onClickForwardButton(v);
                            }
                        });

                        refreshButton = (ImageButton) view.findViewById(R.id.nm_common_webview_refresh);
                        if (refreshButton == null) {
                            Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
                        } else {
                            refreshButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    onClickRefreshButton(v);
                                }
                            });

                            stopButton = (ImageButton) view.findViewById(R.id.nm_common_webview_stop);
                            if (stopButton == null) {
                                Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
                            } else {
                                stopButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        onClickStopButton(v);
                                    }
                                });

                                browserButton = (ImageButton) view.findViewById(R.id.nm_common_webview_browser);
                                if (browserButton == null) {
                                    Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
                                } else {
                                    browserButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            onClickBrowserButton(v);
                                        }
                                    });

                                    shareButton = (ImageButton) view.findViewById(R.id.nm_common_webview_share);
                                    if (shareButton == null) {
                                        Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
                                    } else {
                                        shareButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                onClickShareButton(v);
                                            }
                                        });

                                        controllerLayout.setVisibility(View.VISIBLE);

                                        // Initial enabled states come from the controller bar
                                        // flags. setBackForward later re-checks back and forward
                                        // against the history, but only when their flag is on, so
                                        // a feature turned off stays disabled.
                                        if(configuration.getControllerBarConfiguration().isUseBack()) {
                                            backButton.setEnabled(true);
                                        } else {
                                            backButton.setEnabled(false);
                                        }

                                        if(configuration.getControllerBarConfiguration().isUseForward()) {
                                            forwardButton.setEnabled(true);
                                        } else {
                                            forwardButton.setEnabled(false);
                                        }

                                        // Both branches start with stop visible and refresh
                                        // hidden; the refresh flag only decides whether the two
                                        // are enabled. setRefresh and setStop swap them later only
                                        // when the flag is on.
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
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts hidden; setProgress shows it on the first update and hides it again at 100.
     */
    protected void initProgressBar(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.nm_common_webview_progressbar);
        if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void initNotShowToday(View view) {
        notShowToday = (RelativeLayout)view.findViewById(R.id.nm_common_webview_not_show_today);
        if (notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
        } else {
            if (configuration == null || !configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.GONE);
            } else {
                // The checkbox and its label both call the same handler, so tapping either one
                // saves the choice and closes the fragment. The row is shown only if both are
                // found.
                notShowTodayCheckBox = (CheckBox) view.findViewById(R.id.nm_common_webview_checkbox);
                if (notShowTodayCheckBox == null) {
                    Log.w(TAG, "nm_common_webview_checkbox is not found. nm_common_webview.xml is modified?");
                } else {
                    notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onClickNotShowTodayButton(v);
                        }
                    });

                    notShowTodayTextView = (TextView) view.findViewById(R.id.nm_common_webview_textview);
                    if (notShowTodayTextView == null) {
                        Log.w(TAG, "nm_common_webview_textview is not found. nm_common_webview.xml is modified?");
                    } else {
                        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                onClickNotShowTodayButton(v);
                            }
                        });

                        notShowToday.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Visibility follows viewState at the moment of initialisation, so a frame whose state was set
     * to ERROR before initView shows the error layout straight away. The reload button is kept
     * only as a local.
     */
    protected void initErrorView(View view) {
        errorView = (View)view.findViewById(R.id.nm_common_webview_error_layout);
        if (errorView == null) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
        } else {
            Button reloadButton = (Button)view.findViewById(R.id.nm_common_webview_error_reload);
            if (reloadButton == null) {
                Log.w(TAG, "nm_common_webview_error_reload is not found. nm_common_webview.xml is modified?");
            } else {
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClickErrorView(v);
                    }
                });

                if (viewState == ViewState.ERROR) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void initWebView(View view) {
        webViewFrame = (RelativeLayout)view.findViewById(R.id.nm_common_webview_webview);
        if (webViewFrame == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
        } else {
            swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.nm_common_webview_swiperefresh);
            if (swipeRefreshLayout == null) {
                Log.w(TAG, "nm_common_webview_swiperefresh is not found. nm_common_webview.xml is modified?");
            } else {
                // Pulling down reloads the page; setSwipeRefresh stops the spinner, not this
                // listener.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (webView != null) {
                            webView.reload();
                        }
                    }
                });
                swipeRefreshLayout.setEnabled(true);

                if (webView != null) {
                    // A view can have only one parent, and addView throws IllegalStateException
                    // otherwise, so a WebView kept from an earlier layout is detached first. The
                    // old parent is cast to SwipeRefreshLayout, which assumes this method attached
                    // it before.
                    if (webView.getParent() != null) {
                        Log.d("CommonWebViewFrame", "webView.getParent() : " + webView.getParent());
                        SwipeRefreshLayout parent = (SwipeRefreshLayout) webView.getParent();
                        parent.removeView(webView);
                    }

                    // Index 0 places the WebView before any children the layout already holds.
                    swipeRefreshLayout.addView(webView, 0);
                }

                // The frame's initial visibility follows viewState only when the swipe layout is
                // found; otherwise the frame keeps its layout visibility.
                if (viewState != ViewState.ERROR) {
                    webViewFrame.setVisibility(View.VISIBLE);
                } else {
                    webViewFrame.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void initFullScreenView(View view) {
        final FrameLayout frame = (FrameLayout)view.findViewById(R.id.nm_common_webview_frame);
        if (frame == null) {
            Log.w(TAG, "nm_common_webview_frame is not found. nm_common_webview.xml is modified?");
        } else {
            // Returning true consumes touches that reach the frame itself, so they do not fall
            // through to views behind the popup.
            frame.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // The overlay is built once and reused across initView calls. Its context is the
            // fragment's activity, or the layout's own context when there is no fragment, and it
            // is attached to the screen only by showFullScreenView.
            if (fullScreenFrame == null) {
                fullScreenFrame = new FrameLayout(fragment != null ? fragment.getActivity() : view.getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                fullScreenFrame.setLayoutParams(params);
                fullScreenFrame.setBackgroundColor(Color.BLACK);
            }

            if (viewState == ViewState.FULLSCREEN) {
                fullScreenFrame.setVisibility(View.VISIBLE);
            } else {
                fullScreenFrame.setVisibility(View.GONE);
            }
        }
    }

    protected void onClickCloseButton(View view) {
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Works like the controller back button: it goes back only when the history allows, so on the
     * first page a tap does nothing.
     */
    protected void onClickFloatingBackButton(View view) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    protected void onClickBackButton(View view) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    protected void onClickForwardButton(View view) {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Reloads the page and switches the pair to the stop button while the page loads; setRefresh
     * switches it back when called.
     */
    protected void onClickRefreshButton(View view) {
        if (webView != null) {
            webView.reload();
        }
        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
        if (stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    protected void onClickStopButton(View view) {
        if (webView != null) {
            webView.stopLoading();
        }
        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
        }
        if (stopButton != null) {
            stopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the WebView's current address, which may differ from url after navigation, in whatever
     * app handles ACTION_VIEW; an empty or null address does nothing.
     */
    protected void onClickBrowserButton(View view) {
        if(webView != null) {
            String url = webView.getUrl();
            if(!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * Hands the current address as plain text to any app that handles ACTION_SEND with type
     * text/plain.
     */
    protected void onClickShareButton(View view) {
        if (webView != null) {
            String url = webView.getUrl();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.setType("text/plain");
            fragment.startActivity(intent);
        }
    }

    /**
     * Records the url taken at construction through CommonWebViewDataManager, then closes the
     * fragment; with no fragment or an empty url, the tap is ignored and nothing closes.
     */
    protected void onClickNotShowTodayButton(View view) {
        if (fragment != null && !TextUtils.isEmpty(url)) {
            CommonWebViewDataManager.saveNotShowToday(fragment.getActivity().getApplicationContext(), url);
            fragment.dismiss();
        }
    }

    /**
     * Only reloads and resets the state; the error layout stays on screen until setErrorView is
     * called and applies the new state.
     */
    protected void onClickErrorView(View view) {
        if (webView != null) {
            webView.reload();
        }
        viewState = ViewState.NORMAL;
    }

    /**
     * Adds the given view to the overlay, then adds the overlay to the activity's content view,
     * where it is drawn above the existing content as the last child. Call hideFullScreenView
     * before showing again, because adding the overlay while it still has that parent throws.
     */
    public void showFullScreenView(View view) {
        if(fullScreenFrame != null) {
            fullScreenFrame.setVisibility(View.VISIBLE);
            fullScreenFrame.addView(view);

            ViewGroup decor = (ViewGroup) fragment.getActivity().findViewById(android.R.id.content);
            if (decor != null) {
                decor.addView(fullScreenFrame);
            }

            viewState = ViewState.FULLSCREEN;
        }
    }

    /**
     * Reverses showFullScreenView: it detaches the overlay, hides it and empties it so the next
     * view can be added, then returns the state to NORMAL. Nothing happens if initFullScreenView
     * never found its frame.
     */
    public void hideFullScreenView() {
        if(fullScreenFrame != null) {
            ViewGroup decor = (ViewGroup) fragment.getActivity().findViewById(android.R.id.content);
            if (decor != null) {
                decor.removeView(fullScreenFrame);
            }

            fullScreenFrame.setVisibility(View.GONE);
            fullScreenFrame.removeAllViews();

            viewState = ViewState.NORMAL;
        }
    }

    /**
     * Example: updates of 10, 60 and 100 show the bar at 10, move it to 60 and hide it at 100; the
     * first update of the next load shows it again. Only the value 100 hides it, so a load that
     * stops short of 100 leaves the bar visible. All updates are ignored unless the configuration
     * enables the progress bar.
     */
    public void setProgress(int newProgress) {
        if (configuration != null && configuration.isUseProgressBar() && progressBar != null) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    /**
     * Stops the pull-to-refresh spinner that a swipe started.
     */
    public void setSwipeRefresh(WebView view) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only makes the button visible, and only when the controller bar is off and the floating back
     * button is on; it never hides the button.
     */
    public void setFloatingBack(WebView view) {
        if (configuration != null && !configuration.isUseControllerBar() && configuration.isUseFloatingBackButton()) {
            if (floatingBackButton != null) {
                floatingBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enables each history button from the WebView's current history. Buttons whose feature flag
     * is off are skipped, so they keep the disabled state initController gave them. Example: on
     * the first page canGoBack is false and back is disabled; after following one link it becomes
     * true and back is enabled.
     */
    public void setBackForward(WebView view) {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if(configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                if (view.canGoBack()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
            }

            if(configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                if (view.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows refresh and hides stop, the state for a page that is not loading; nothing changes
     * unless the controller bar and its refresh feature are both on.
     */
    public void setRefresh(WebView view) {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if(configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The opposite of setRefresh: shows stop, for while a page is loading, under the same
     * conditions.
     */
    public void setStop(WebView view) {
        if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
            if(configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies viewState to the screen: ERROR shows the error layout in place of the web view
     * frame, and any other state shows the web view. Nothing changes unless both views were found.
     */
    public void setErrorView(WebView view) {
        if (errorView != null && webViewFrame != null) {
            if (viewState == ViewState.ERROR) {
                errorView.setVisibility(View.VISIBLE);
                webViewFrame.setVisibility(View.GONE);
            } else {
                webViewFrame.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stores the state; the views change when setErrorView or a later initView reads it.
     */
    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    /**
     * Takes a View visibility constant such as View.GONE; ignored when the close button was not
     * found.
     */
    public void setCloseButtonVisibility(int v) {
        if (closeButton != null) {
            closeButton.setVisibility(v);
        }
    }


}
