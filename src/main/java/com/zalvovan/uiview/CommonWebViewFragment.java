/*
 * Hosts a WebView in a support fragment that an activity adds over its content view and later pops
 * off the back stack. setArguments stores the URL and configuration, and onCreate reads them back.
 * onCreateView then either binds a subclass-supplied web view into a frame, or builds a plain
 * WebView with its own frame and clients, choosing the layout from configuration flags. Cookies
 * from a listening host activity are applied before the first load. Image picking for page file
 * inputs goes through startActivityForResult, and onActivityResult answers the stored callback and
 * clears it.
 */
package com.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.commonwebview.R;
import com.zalvovan.uiview.common.CommonWebChromeClient;
import com.zalvovan.uiview.common.CommonWebViewClient;
import com.zalvovan.uiview.common.CommonWebViewFrame;
import com.zalvovan.uiview.common.CommonWebViewLayout;
import com.zalvovan.uiview.commonwebview.BaseWebChromeClient;
import com.zalvovan.uiview.commonwebview.BaseWebView;
import com.zalvovan.util.CookieHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CommonWebViewFragment extends Fragment {
	/**
	 * Page loaded on the first view creation, taken from the "url" argument; setArguments turns an
	 * empty value into about:blank.
	 */
	private String url;
	/**
	 * Read from the "configuration" argument; when it is null, onCreateView skips both the
	 * close-button step and the page load.
	 */
	private CommonWebViewConfiguration configuration;
	/**
	 * Either the subclass's BaseWebView or a plain WebView made by initViews; it outlives the
	 * fragment's view, so page and history survive a back-stack return.
	 */
	private WebView webView;
	/**
	 * Frame of the default path, rebuilt on each initViews call; stays null while a subclass
	 * supplies the web view.
	 */
	private CommonWebViewFrame commonWebViewFrame;
	/**
	 * Non-null only while createWebView() returned a web view; a null here selects the default
	 * layouts and initViews.
	 */
	private com.zalvovan.uiview.commonwebview.CommonWebViewFrame webViewFrame;
	/**
	 * Black container, hidden at creation and handed to the default frame; it is not attached to
	 * any layout in this class.
	 */
	private FrameLayout fullScreenView;
	private CommonWebViewLayout webViewLayout;
	private CommonWebViewClient webViewClient;
	private CommonWebChromeClient webChromeClient;
	/**
	 * Context for the frame's resources; set by modifyResourcesLocale before the frame is built.
	 */
	private Context resourceContext;

	/**
	 * Pending single-file callback from openFileChooser; onShowFileChooser clears it, so only one
	 * callback waits at a time.
	 */
	private ValueCallback<Uri> valueCallback;
	/**
	 * Pending multi-file callback from onShowFileChooser; openFileChooser clears it.
	 */
	private ValueCallback<Uri[]> valueCallbackForLollipop;

	/**
	 * Request code of this fragment's image pick; onActivityResult ignores other codes except the
	 * BaseWebChromeClient one.
	 */
	public static final int SELECT_IMAGE_REQUEST_CODE = 1212;

	private static final String TAG = com.zalvovan.uiview.CommonWebViewFragment.class
			.getName();

	/**
	 * Optional interface for the host activity to supply values by key; setCookie asks it for one
	 * cookie key.
	 */
	public interface OnGetContextListener {
		Map<String, String> onGet(Set<String> keys);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Forces hardware acceleration on the host window from Honeycomb on, where the flag
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Window w = getActivity().getWindow();
			if (w != null) {
				w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}

		// Without a prior setArguments call, url and configuration stay null.
		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("url");
			configuration = (CommonWebViewConfiguration) args
					.getParcelable("configuration");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		@SuppressLint("InflateParams")
		View view = null;

		// A subclass of the commonwebview generation builds its own web view with its clients in
		// createWebView(); they read the frame from createWebViewFrame(), which therefore comes first.
		if (webView == null) {
			webViewFrame = createWebViewFrame();
			webView = createWebView();
			// The default createWebView() returns null, so the frame is dropped and the default
			// path below runs.
			if (webView == null) {
				webViewFrame = null;
			}
		}

		// The checks run in order, so a configuration with both dim and partial set inflates the
		// dimmed layout.
		if (webViewFrame != null) {
			view = inflater.inflate(R.layout.nm_common_webview, container, false);
			webViewFrame.initView(view, webView);
			// The close button is hidden for a full-page display, meaning neither partial nor a
			// new tab.
			if (configuration != null && !configuration.isUsePartial() && !configuration.isUseNewTab()) {
				webViewFrame.setCloseButtonVisibility(View.GONE);
			}
		} else if (configuration != null && configuration.isUseDim()) {
			view = inflater.inflate(R.layout.bns_webview_dimmed, container,
						false);
		} else if (configuration != null && configuration.isUsePartial()) {
			view = inflater.inflate(R.layout.bns_webview_partial, container,
					false);
		} else {
			view = inflater.inflate(R.layout.bns_webview, container,
						false);
		}

		// On a recreated view this reuses the kept WebView but attaches a fresh frame and fresh
		// clients to the new layout.
		if (webViewFrame == null) {
			initViews(view);
		}

		// Cookies go in before loadUrl so the first request carries them; a local-data
		// configuration loads nothing here.
		if (configuration != null && !configuration.isUseLocalData()) {
			if (webView != null) {
				setCookie();
				// A non-null URL means the kept WebView has already loaded, so a view recreated
				// after a back-stack return keeps its page.
				if (webView.getUrl() == null) {
					webView.loadUrl(url);
				}
			}
		}

		FrameLayout newView = new FrameLayout(getActivity());
		newView.addView(view);

		return newView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the fragment.
		if (webView != null) {
			webView.onPause();
		}
	}

	/**
	 * Configures the default WebView, then builds the frame and both clients around it.
	 */
	private void initViews(View view){
		if(webView == null){
			webView = new WebView(getActivity());
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(layoutParams);

		webView.getSettings().setBuiltInZoomControls(true);

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true); // 자바스크립트 허용 or 차단
		webSettings.setPluginState(WebSettings.PluginState.ON); //HTML5 플러그인 허용 or 차단
		webSettings.setUseWideViewPort(true); //html meta 태그의 viewport 속성 적용

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		// Together these let page scripts call window.open, which WebView then routes to the
		// chrome client.
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Appends a fixed token to the stock user agent; the result is logged and then applied.
		String userAgent = webSettings.getUserAgentString() + " CommonWebView/1.4.1.4007.3";

		Log.i(TAG, "UserAgent: " + userAgent);

		webSettings.setUserAgentString(userAgent);
		webSettings.setDomStorageEnabled(true);

		// A text zoom of 100 keeps page text at its authored size whatever the system font scale.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setTextZoom(100);
		}

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Must precede the frame's construction, because it sets resourceContext, which the frame
		// receives.
		modifyResourcesLocale();

		fullScreenView = new FrameLayout(getActivity());
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		fullScreenView.setLayoutParams(flp);
		fullScreenView.setBackgroundColor(Color.BLACK);
		fullScreenView.setVisibility(View.GONE);

		commonWebViewFrame = new CommonWebViewFrame(getActivity(),resourceContext, this, webView, fullScreenView,configuration,view);

		// Both clients take the frame, so the frame has to exist first.
		webViewClient = new CommonWebViewClient(getActivity(), commonWebViewFrame, configuration, null);

		webChromeClient = new CommonWebChromeClient(getActivity(), this, commonWebViewFrame, null);

		if(commonWebViewFrame != null && configuration != null) {
			if (!configuration.isUsePartial() && !configuration.isUseNewTab()) {
				commonWebViewFrame.setCloseButtonVisibility(View.GONE);
			}
		}

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

	}

	/**
	 * Packs the URL and configuration into the bundle that onCreate reads; a null configuration
	 * becomes the builder's default, so onCreate finds both.
	 */
	public void setArguments(String url, CommonWebViewConfiguration configuration) {
		if (TextUtils.isEmpty(url)) {
			url = "about:blank";
		}

		if (configuration == null) {
			configuration = new CommonWebViewConfiguration.Builder().build();
		}

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putParcelable("configuration", configuration);
		setArguments(args);
	}

	@SuppressWarnings("deprecation")
	private void modifyResourcesLocale() {
		Locale locale = Locale.getDefault();
		if (locale == null) {
			Log.w(TAG, "Locale.getDefault() is null");
			return;
		}

		Configuration configuration = getActivity().getApplicationContext().getResources().getConfiguration();
		if (configuration == null) {
			Log.w(TAG, "android.content.res.Configuration is null");
			return;
		}

		Locale confLocale = null;
		// From Nougat on, the first entry of the locale list stands for the configuration locale;
		// an empty list leaves it null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localList = configuration.getLocales();
			if(localList.size() > 0)
				confLocale = localList.get(0);
		} else {
			confLocale = configuration.locale;
		}
		// A null configuration locale compares as an empty string, so any default locale with a
		// non-empty string triggers the update.
		String confToString = (confLocale == null) ? "" : confLocale.toString();
		Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + confToString);

		// Example: a default of fr_FR against a configuration of en_US differs, so the
		// configuration takes fr_FR and the base context's resources are updated.
		if (!locale.toString().equals(confToString)) {
			Log.d(TAG, "Set Default Locale.");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				LocaleList newLocaleList = new LocaleList(locale);
				configuration.setLocales(newLocaleList);
			} else {
				configuration.locale = locale;
			}

			getActivity().getBaseContext().getResources().updateConfiguration(
					configuration, getActivity().getResources().getDisplayMetrics());
		}

		// Set even when nothing changed; from Nougat MR1 a configuration context is built instead.
		// The early returns above leave resourceContext as it was.
		resourceContext = getActivity().getBaseContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			resourceContext = getActivity().getBaseContext().createConfigurationContext(configuration);
		}
	}

	protected void setCookie() {
		if (webView == null) {
			return;
		}

		// Runs only when the host implements OnGetContextListener; it is asked for one key, a null
		// or empty reply changes nothing, and otherwise the whole map goes to CookieHelper.
		if (getActivity() instanceof OnGetContextListener) {
			Set<String> cookieKeys = new HashSet<>();
			cookieKeys.add("commonwebviewCookie");

			Map<String, String> cookies = ((OnGetContextListener) getActivity()).onGet(cookieKeys);
			if (cookies == null || cookies.size() <= 0) {
				return;
			}
			CookieHelper.setZalvovanCookies(getActivity(), cookies);
		}
	}

	/**
	 * The web view of a subclass of the commonwebview generation, with its clients set
	 * (BaseWebView.initWebViewSettings); null, the default, keeps this fragment's own web view,
	 * frame and clients (uiview.common).
	 */
	protected BaseWebView createWebView() {
		return null;
	}

	/**
	 * The commonwebview generation's frame that binds the views of nm_common_webview around the
	 * web view of createWebView().
	 */
	protected com.zalvovan.uiview.commonwebview.CommonWebViewFrame createWebViewFrame() {
		return new com.zalvovan.uiview.commonwebview.CommonWebViewFrame(this);
	}

	/**
	 * The frame of createWebViewFrame() while the web view comes from createWebView(), else null.
	 */
	public com.zalvovan.uiview.commonwebview.CommonWebViewFrame getWebViewFrame() {
		return webViewFrame;
	}

	public CommonWebViewConfiguration getConfiguration() {
		return configuration;
	}

	public WebView getWebView() {
		return webView;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Adds this fragment over the content view as a back-stack entry named after its hash code; a
	 * finishing activity is ignored and any other non-FragmentActivity only logs.
	 */
	public void show(Activity activity) {
		if (activity.isFinishing()) {
			return;
		}

		if (activity instanceof FragmentActivity){
			// Hides the soft keyboard of the focused view before the web page covers it.
			View currentFocusView = activity.getCurrentFocus();
			if (currentFocusView != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
				}
			}

			FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager()
					.beginTransaction();
			transaction.add(android.R.id.content, this).addToBackStack(String.valueOf(hashCode()));
			// Allowing state loss lets show work after the activity saved its state, but such an
			// entry may be missing after a restore.
			transaction.commitAllowingStateLoss();
		} else {
			Log.e(TAG, "activity is not FragmentActivity");
		}
	}

	public void dismiss() {
		// Pops this fragment's entry and every entry above it, matched by the same hash-code name
		// show used; the fragment must still be attached.
		getActivity().getSupportFragmentManager().popBackStack(String.valueOf(hashCode()), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public CommonWebViewFrame getCommonWebViewFrame() {
		return commonWebViewFrame;
	}

	public CommonWebViewConfiguration getCommonWebViewConfiguration() {
		return configuration;
	}

    /**
     * Chooser entry for Lollipop and later; mode 1 is MODE_OPEN_MULTIPLE, which adds the
     * multiple-selection extra.
     */
    @TargetApi(21)
	public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        valueCallback = null;
        valueCallbackForLollipop = callback;
		Intent getImageIntent = new Intent();
		getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		getImageIntent.setType("image/*");

		// ACTION_OPEN_DOCUMENT exists only from KitKat, so older systems fall back to
		// ACTION_GET_CONTENT.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getImageIntent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			getImageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int mode = params.getMode();
            if (mode == 1) {
				Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE");
                getImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }

		startActivityForResult(getImageIntent, SELECT_IMAGE_REQUEST_CODE);
	}

    /**
     * Single-file chooser for older WebViews; it builds the same image intent but never allows
     * multiple selection.
     */
    public void openFileChooser(ValueCallback<Uri> callback) {
        valueCallbackForLollipop = null;
        valueCallback = callback;
		Intent getImageIntent = new Intent();
		getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		getImageIntent.setType("image/*");

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getImageIntent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			getImageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}

		startActivityForResult(getImageIntent, SELECT_IMAGE_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The commonwebview generation's chrome client picks its images with a request code of its own.
		if (requestCode == BaseWebChromeClient.SELECT_IMAGE_REQUEST_CODE && webView instanceof BaseWebView
				&& ((BaseWebView) webView).getWebChromeClient() instanceof BaseWebChromeClient) {
			((BaseWebChromeClient) ((BaseWebView) webView).getWebChromeClient()).onSelectedImage(resultCode, data);
			return;
		}
		// A foreign request code leaves both callbacks pending.
		if (requestCode != SELECT_IMAGE_REQUEST_CODE) {
			return;
		}

        // Each path gives its callback one value, null for a cancel or an empty result, and then
        // clears it; WebView needs that answer before it opens another chooser.
        if (valueCallback != null) {
            if (resultCode != Activity.RESULT_OK) {
				Log.w(TAG, "resultCode: " + resultCode);
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            } else {
				if (data == null || data.getData() == null) {
					Log.w(TAG, "data is null");
	                valueCallback.onReceiveValue(null);
	                valueCallback = null;
	                return;
	            }

	            Uri result = data.getData();
				Log.d(TAG, "data.getData(): " + result);

	            valueCallback.onReceiveValue(result);
	            valueCallback = null;
            }
        }

        if (valueCallbackForLollipop != null) {
            if (resultCode != Activity.RESULT_OK) {
				Log.w(TAG, "resultCode: " + resultCode);
                valueCallbackForLollipop.onReceiveValue(null);
                valueCallbackForLollipop = null;
                return;
            }

			if (data == null) {
				Log.w(TAG, "data is null");
				valueCallbackForLollipop.onReceiveValue(null);
				valueCallbackForLollipop = null;
				return;
			}

            // Collects the data Uri and every clip item; for example, a pick of three images
            // returned only as ClipData yields an array of three.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri uri = data.getData();
            if (uri != null) {
                uris.add(uri);
            }

            // Intent.getClipData exists from Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                }
            }

			// Finding no Uri in either source is answered like a cancel.
			if (uris.size() == 0) {
				Log.w(TAG, "data.getData(), data.getClipData() is null");
				valueCallbackForLollipop.onReceiveValue(null);
				valueCallbackForLollipop = null;
				return;
			}

            Uri[] results = new Uri[uris.size()];
            results = uris.toArray(results);

            valueCallbackForLollipop.onReceiveValue(results);
            valueCallbackForLollipop = null;
        }
	}

	/**
	 * The host must call this from its own back handling; true means the WebView went back one
	 * history entry, and false leaves the press to the host.
	 */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}
}
