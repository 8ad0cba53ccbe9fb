/*
 * A WebView that configures itself when constructed and immediately loads
 * Dns.HTTP_DEFAULT_CONTENT, so it always starts on that page. setupWebView turns on JavaScript,
 * DOM storage, pinch zoom and geolocation, and sets a user agent built from the app version and OS
 * release. isPreviousPageDefaultContent looks one step back in the history.
 */
package de.fendania.shop.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obreto.android.util.MyLog;

import de.fendania.shop.BuildConfig;
import de.fendania.shop.Dns;
import de.fendania.shop.R;

public class DnsWebView extends WebView {

	public DnsWebView(Context context) {
		this(context, null);
	}

	public DnsWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DnsWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout editor preview skips the settings setup, but focus and the initial load still
		// run.
		if (!isInEditMode()) {
			setupWebView();
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		loadUrl(Dns.HTTP_DEFAULT_CONTENT);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {
		WebSettings settings = getSettings();

		// Respect viewport
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// Enable JS
		settings.setJavaScriptEnabled(true);
		// Enable zoom
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Enable local storage
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// Allow file access
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowContentAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Fills the user_agent format with the version name minus any "Version " prefix, the OS
		// release and the SDK level as text.
		String userAgent = getContext().getString(
			R.string.user_agent,
			BuildConfig.VERSION_NAME.replace("Version ", ""),
			Build.VERSION.RELEASE,
			Build.VERSION.SDK_INT + ""
		);
		MyLog.i(String.format("User-Agent: %s", userAgent));
		settings.setUserAgentString(userAgent);
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(getContext().getCacheDir().getPath());
	}

	/**
	 * True only when the history entry just before the current one is the default content page.
	 * For example, with history [default, shop] and current index 1, idx is 0, giving true. A
	 * single entry, or current index 0, leaves url null and gives false.
	 */
	public boolean isPreviousPageDefaultContent() {
		String url = null;
		WebBackForwardList list = copyBackForwardList();
		int size = list.getSize();

		if (size > 1) {
			int idx = list.getCurrentIndex() - 1;
			if (idx >= 0) {
				url = list.getItemAtIndex(idx).getUrl();
			}
		}
		return !TextUtils.isEmpty(url) && Dns.HTTP_DEFAULT_CONTENT.equals(url);
	}

}
