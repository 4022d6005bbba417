/*
 * Drives an Android WebView's surrounding controls and intercepts special URLs. One of two
 * constructors pulls the toolbar, progress, title, error and back-button views from a frame or a
 * layout, and setLayout can swap in a new layout later while keeping each view's state. Page
 * callbacks run in order: onPageStarted resets the error flag and shows progress and the stop
 * button, onReceivedError sets the flag, and onPageFinished uses it to show either the page or the
 * error view. Both onPageStarted and shouldOverrideUrlLoading pass each URL through
 * checkUrlLoading, which handles deep-link, intent, market, shop, run and reward URLs in place of
 * normal loading.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public class CommonWebViewClient extends WebViewClient {
	private static final String TAG = CommonWebViewClient.class.getCanonicalName();

	public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
	public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
	public static final String CLICK_HOST = "click";
	public static final String DEEPLINK_PATH = "/deeplink";
	public static final String RUN_URL = "run://";
	/**
	 * Two case variants of the same marker, because the checks below use case-sensitive contains.
	 */
	private static final String REWARD_STRING_1 = "http://receiverewardok";
	private static final String REWARD_STRING_2 = "http://receiveRewardOk";
	private static final String ACTION_STRING = "action=";

	protected CommonWebViewConfiguration configuration;
	protected Activity activity;
	protected ImageButton backButton;
	protected ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton stopButton;
	private ProgressBar progressBar;
	private LinearLayout titlebarLayout;
	private TextView titleTextView;
	private FrameLayout webViewFrame;
	private LinearLayout controllerLayout;
	private View errorView;
	/**
	 * Reset to false when a page starts or a URL is overridden, set by onReceivedError, and read
	 * by setErrorView when the page finishes.
	 */
	private boolean isError = false;
	private UIView.UIViewListener uiViewListener;
	private Button floatingBackButton;
	/**
	 * Random per-client id passed with each purchase deep link this client starts.
	 */
	private String trackingId;
	private SwipeRefreshLayout swipeRefreshLayout;

	public CommonWebViewClient(Activity activity, CommonWebViewFrame frame, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
		this.activity = activity;
		this.configuration = configuration;
		if(frame != null) {
			this.controllerLayout = frame.getControllerLayout();
			this.backButton = frame.getBackPressedButton();
			this.forwardButton = frame.getForwardButton();
			this.refreshButton = frame.getRefreshButton();
			this.stopButton = frame.getStopButton();
			this.progressBar = frame.getProgressBar();
			this.titlebarLayout = frame.getTitlebarLayout();
			this.titleTextView = frame.getTitleTextView();
			this.webViewFrame = frame.getWebViewFrameLayout();
			this.errorView = frame.getErrorView();
			this.floatingBackButton = frame.getFloatingBackButton();
			this.swipeRefreshLayout = frame.getSwipeRefreshLayout();
		}
		this.uiViewListener = uiViewListener;
		// A random UUID with its dashes removed and upper-cased gives 32 uppercase hex characters,
		// for example "1A2B...".
		this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Unlike the frame constructor, this leaves swipeRefreshLayout null, so setSwipeRefresh does
	 * nothing for clients built from a layout.
	 */
	public CommonWebViewClient(Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
		this.activity = activity;
		this.configuration = configuration;
		if(layout != null) {
			this.controllerLayout = layout.getControllerLayout();
			this.backButton = layout.getBackPressedButton();
			this.forwardButton = layout.getForwardButton();
			this.refreshButton = layout.getRefreshButton();
			this.stopButton = layout.getStopButton();
			this.progressBar = layout.getProgressBar();
			this.titlebarLayout = layout.getTitlebarLayout();
			this.titleTextView = layout.getTitleTextView();
			this.webViewFrame = layout.getWebViewFrameLayout();
			this.errorView = layout.getErrorView();
			this.floatingBackButton = layout.getFloatingBackButton();
		}
		this.uiViewListener = uiViewListener;
		this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	}

	/**
	 * For each view, copies visibility and enabled state (and for the title, its text) from the
	 * old view to the new one when both exist, then replaces the field. The field is replaced even
	 * when the new layout returns null, so that control then stops being updated.
	 * swipeRefreshLayout is not touched. A null layout leaves everything unchanged.
	 */
	public void setLayout(CommonWebViewLayout layout) {
		if(layout != null) {
			LinearLayout new_controllerLayout = layout.getControllerLayout();
			if(new_controllerLayout != null && controllerLayout != null) {
				new_controllerLayout.setVisibility(controllerLayout.getVisibility());
				new_controllerLayout.setEnabled(controllerLayout.isEnabled());
			}
			controllerLayout = new_controllerLayout;

			ImageButton new_backButton = layout.getBackPressedButton();
			if(new_backButton != null && backButton != null) {
				new_backButton.setVisibility(backButton.getVisibility());
				new_backButton.setEnabled(backButton.isEnabled());
			}
			backButton = new_backButton;

			ImageButton new_forwardButton = layout.getForwardButton();
			if(new_forwardButton != null && forwardButton != null) {
				new_forwardButton.setVisibility(forwardButton.getVisibility());
				new_forwardButton.setEnabled(forwardButton.isEnabled());
			}
			forwardButton = new_forwardButton;

			ImageButton new_refreshButton = layout.getRefreshButton();
			if(new_refreshButton != null && refreshButton != null) {
				new_refreshButton.setVisibility(refreshButton.getVisibility());
				new_refreshButton.setEnabled(refreshButton.isEnabled());
			}
			refreshButton = new_refreshButton;

			ImageButton new_stopButton = layout.getStopButton();
			if(new_stopButton != null && stopButton != null) {
				new_stopButton.setVisibility(stopButton.getVisibility());
				new_stopButton.setEnabled(stopButton.isEnabled());
			}
			stopButton = new_stopButton;

			ProgressBar new_progressBar = layout.getProgressBar();
			if(new_progressBar != null && progressBar != null) {
				new_progressBar.setVisibility(progressBar.getVisibility());
				new_progressBar.setEnabled(progressBar.isEnabled());
			}
			progressBar = new_progressBar;

			LinearLayout new_titlebarLayout = layout.getTitlebarLayout();
			if(new_titlebarLayout != null && titlebarLayout != null) {
				new_titlebarLayout.setVisibility(titlebarLayout.getVisibility());
				new_titlebarLayout.setEnabled(titlebarLayout.isEnabled());
			}
			titlebarLayout = new_titlebarLayout;

			TextView new_titleTextView = layout.getTitleTextView();
			if(new_titleTextView != null && titleTextView != null) {
				new_titleTextView.setVisibility(titleTextView.getVisibility());
				new_titleTextView.setEnabled(titleTextView.isEnabled());
				new_titleTextView.setText(titleTextView.getText());
			}
			titleTextView = new_titleTextView;

			Button new_floatingBackButton = layout.getFloatingBackButton();
			if(new_floatingBackButton != null && floatingBackButton != null) {
				new_floatingBackButton.setVisibility(floatingBackButton.getVisibility());
				new_floatingBackButton.setEnabled(floatingBackButton.isEnabled());
			}
			floatingBackButton = new_floatingBackButton;

			FrameLayout new_webViewFrameLayout = layout.getWebViewFrameLayout();
			if(new_webViewFrameLayout != null && webViewFrame != null) {
				new_webViewFrameLayout.setVisibility(webViewFrame.getVisibility());
				new_webViewFrameLayout.setEnabled(webViewFrame.isEnabled());
			}
			webViewFrame = new_webViewFrameLayout;

			View new_errorView = layout.getErrorView();
			if(new_errorView != null && errorView != null) {
				new_errorView.setVisibility(errorView.getVisibility());
				new_errorView.setEnabled(errorView.isEnabled());
			}
			errorView = new_errorView;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.v(TAG, "onPageStarted : " + url);
		// Clears any error from the previous load so a page that loads cleanly after a failure is
		// shown again.
		isError = false;
		setProgressBar(View.VISIBLE);
		setFloatingBack(view);
		setBackForward(view);
		setStop();
		// The boolean result is ignored here; special URLs reaching page start still get their
		// side effects.
		checkUrlLoading(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.v(TAG, "shouldOverrideUrlLoading : " + url);

		isError = false;
		// Returning true stops the WebView from loading the URL itself.
		if(checkUrlLoading(view, url))
			return true;
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.v(TAG, "onPageFinished : " + url);

		setProgressBar(View.GONE);
		// Must run after onReceivedError has had its chance to set isError during this load.
		setErrorView(view);
		setFloatingBack(view);
		setBackForward(view);
		setRefresh();
		setSwipeRefresh();
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.w(TAG, "onReceivedError : " + failingUrl);

		isError = true;
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Returns true when the URL was handled here and must not be loaded normally, and false for
	 * ordinary URLs, including empty, unparsable or scheme-less ones. Checks run in a fixed order:
	 * deep-link scheme, intent, market, the two custom schemes, then run and reward markers
	 * anywhere in the URL.
	 */
	private boolean checkUrlLoading(WebView view, String url) {

		if(TextUtils.isEmpty(url)) {
			Log.w(TAG, "url is null or empty.");
			return false;
		}

		Uri uri = Uri.parse(url);
		if(uri == null) {
			Log.w(TAG, "Uri.parse(url) is null.");
			return false;
		}

		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();

		Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

		if(TextUtils.isEmpty(scheme)){
			Log.d(TAG, "scheme is null of empty.");
			return false;
		}

		// Every URL with the deep-link scheme returns true, even with a missing host or path or an
		// unknown path.
		if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
			if(TextUtils.isEmpty(host)) {
				Log.w(TAG, "host is null or empty");
				return true;
			}

			if(host.equalsIgnoreCase("nmwebview")) {
				if(TextUtils.isEmpty(path)) {
					Log.w(TAG, "path is null or empty");
					return true;
				}

				switch (path) {
					case "/show":
						String targetUrl =uri.getQueryParameter("url");
						Log.d(TAG, "/show url:" +targetUrl);
						if(TextUtils.isEmpty(targetUrl)){
							Log.d(TAG, "/show url is null or empty");
							break;
						}
						// The url query value is itself parsed as a URI and handed to the
						// deep-link manager.
						CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(targetUrl));
						break;

					case "/run":
						String gameCode =uri.getQueryParameter("gamecode");
						Log.d(TAG, "/run gameCode:" + gameCode);
						if(TextUtils.isEmpty(gameCode)){
							Log.d(TAG, "/run gameCode is null or empty");
							break;
						}
						else{
							String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
							// Asks the dialog helper to run or install the game with this code,
							// using the session's game-info URL.
							DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
						}
						break;
					case "/purchase":
						String productCode = uri.getQueryParameter("productCode");
						if(TextUtils.isEmpty(productCode)) {
							Log.d(TAG, "/purchase productCode is null or empty");
							break;
						}
						else{
							CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
						}
						break;
					case "/reward":
						if(uiViewListener != null) {
							uiViewListener.onRewarded();
						}
						String callback = uri.getQueryParameter("callback");
						// The page's callback is only invoked when the name passes the chrome
						// client's name check; otherwise the reward still fires but no script
						// runs.
						if(CommonWebChromeClient.isSafeCallbackName(callback)) {
							view.loadUrl("javascript:" + callback + "()");
						}
						break;
					case "/paste":
						String callbackMethod = uri.getQueryParameter("callback");
						String clipData = Utils.getClipData(activity);
						Log.v("clipData", clipData);
						if(!CommonWebChromeClient.isSafeCallbackName(callbackMethod)) {
							Log.d(TAG, "callback is null or empty");
							break;
						}
						// An empty clipboard skips the callback entirely rather than calling it
						// with an empty string.
						if(!TextUtils.isEmpty(clipData)) {
							// clipboard text is passed as a quoted JS string literal
							view.loadUrl("javascript:" + callbackMethod + "(" + JSONObject.quote(clipData) + ")");
						}
						else {
							Log.w(TAG, "clipData is null or empty");
						}
						break;
					default:
						Log.w(TAG, "undefined path.");
				}

			}
			else if(host.equalsIgnoreCase("app.event.manager")) {
				CommonWebViewDeepLinkManager.startDeepLink(uri);
				CommonWebView commonWebView = CommonWebView.getInstance();
				// After the deep link is started, the shared web view is closed.
				commonWebView.close();
			}
			else {
				// Any other host gets a close marker and a callback appended, defaulting to
				// "commonwebview" when the shared view has no callback set, before the deep link
				// starts.
				Uri closeUri = CommonWebViewDeepLinkManager.appendClose(url);
				CommonWebView commonWebView = CommonWebView.getInstance();
				String callback = commonWebView.getCallback();
				callback = !TextUtils.isEmpty(callback)?callback:COMMONWEBVIEW_SCHEME;
				closeUri = CommonWebViewDeepLinkManager.appendCallback(closeUri.toString(), callback);
				CommonWebViewDeepLinkManager.startDeepLink(closeUri);
			}
			return true;
		}

		if ( scheme.equalsIgnoreCase("intent") ) {
			Intent intent = null;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Adding the browsable category and clearing component and selector limits the
				// parsed intent to activities that accept browser links, rather than a component
				// named in the URL.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				activity.startActivity(intent);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				// When no app can take the intent, the fallback order is: a browser_fallback_url
				// that passes the web-URL check is loaded in this view; otherwise a named package
				// opens its store page; otherwise nothing happens. All three cases return true.
				if(intent != null) {
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if(!TextUtils.isEmpty(fallbackUrl) && CommonWebChromeClient.isWebUrl(fallbackUrl)) {
						view.loadUrl(fallbackUrl);
						return true;
					}
					String packageName = intent.getPackage();
					if(!TextUtils.isEmpty(packageName)) {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
						return true;
					}
				}
			}
			return true;
		}
		else if(scheme.equalsIgnoreCase("market")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		} else if(url.startsWith(COMMONWEBVIEW_SCHEME)) {
			// Only click/deeplink URLs act; other hosts or paths under this scheme are still
			// swallowed by returning true.
			if(host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
				String targetUrl = uri.getQueryParameter("url");
				if(!TextUtils.isEmpty(targetUrl)) {
					CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(targetUrl));
				} else {
					Log.e(TAG, "click event: deeplink url is null");
				}
			}
			return true;
		} else if(url.startsWith(COMMONWEBSHOP_SCHEME)) {
			if(host.equals(CLICK_HOST)) {
				String productCode = uri.getQueryParameter("productCode");
				// The product code is passed on even when missing from the query.
				CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
			}
			return true;
		} else if(url.contains(RUN_URL)) {
			Log.d(TAG, "RUN WINDOW");
			String runCommand = url.substring(6);

			String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
			DialogUtility.showRunorInstallGame(activity, gameInfoUrl, runCommand, 0, null);
			return true;
		} else if((url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2))) {
			Log.d(TAG, "showViewListener. onRewarded");
			if(uiViewListener != null) {
				uiViewListener.onRewarded();
			}

			int start = url.indexOf(ACTION_STRING);
			if(start > -1) {
				String substring = url.substring(start + ACTION_STRING.length());
				Log.d("shouldOverrideUrlLoading - substring", substring);
				if(CommonWebChromeClient.isWebUrl(substring)) {
					view.loadUrl(substring);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Progress is reset to 0 on both show and hide, so the next load starts from empty. Nothing
	 * happens unless the configuration enables the progress bar.
	 */
	private void setProgressBar(int visibility) {
		if(configuration != null && configuration.isUseProgressBar() && progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setVisibility(visibility);
		}
	}

	/**
	 * Acts only when the controller bar is in use and its configuration enables the back or
	 * forward button; each button is handled independently.
	 */
	protected void setBackForward(WebView view) {
		if(configuration != null && configuration.isUseControllerBar()) {
			if(configuration.getControllerBarConfiguration() != null &&
				configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
				if(view != null && view.canGoBack()) {
					backButton.setEnabled(true);
				} else {
					backButton.setEnabled(true);
				}
			}

			if(configuration.getControllerBarConfiguration() != null &&
				configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
				if(view != null && view.canGoForward()) {
					forwardButton.setEnabled(true);
				} else {
					forwardButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Applies only when the controller bar is off and the floating back button is enabled; the
	 * button is shown whenever a WebView is given.
	 */
	private void setFloatingBack(WebView view) {
		if(configuration != null && !configuration.isUseControllerBar() && configuration.isUseFloatingBackButton()) {
			if (floatingBackButton != null) {
				if (view != null) {
					floatingBackButton.setVisibility(View.VISIBLE);
				} else {
					floatingBackButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Counterpart of setStop: after a load, refresh is shown and stop hidden. Both buttons must
	 * exist, so a layout missing either one leaves both unchanged.
	 */
	private void setRefresh() {
		if(configuration != null &&
			configuration.isUseControllerBar() &&
			configuration.getControllerBarConfiguration() != null &&
			configuration.getControllerBarConfiguration().isUseRefresh() &&
			refreshButton != null && stopButton != null) {
			refreshButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends any pull-to-refresh spinner once the page finishes.
	 */
	public void setSwipeRefresh() {
		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Shown at page start so the user can stop the load in progress, under the same conditions as
	 * setRefresh.
	 */
	private void setStop() {
		if(configuration != null &&
			configuration.isUseControllerBar() &&
			configuration.getControllerBarConfiguration() != null &&
			configuration.getControllerBarConfiguration().isUseRefresh() &&
			refreshButton != null && stopButton != null) {
			stopButton.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
		}
	}

	/**
	 * If any of the four views is missing, it returns before changing visibility, so neither the
	 * error state nor the page state is applied.
	 */
	private void setErrorView(WebView webView) {
		if(webViewFrame == null) {
			Log.w(TAG, "webViewFrame is null");
			return;
		}
		if(webView == null) {
			Log.w(TAG, "webView is null");
			return;
		}
		if(errorView == null) {
			Log.w(TAG, "errorView is null");
			return;
		}
		if(titleTextView == null) {
			Log.w(TAG, "titleTextView is null");
			return;
		}
		if(isError) {
			webViewFrame.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			titleTextView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			// Stops any loading still in progress once the error view is shown.
			webView.stopLoading();
		}
		else {
			webViewFrame.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			titleTextView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}
	}
}
