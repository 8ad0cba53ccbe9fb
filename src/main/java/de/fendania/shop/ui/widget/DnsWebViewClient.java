/*
 * Drives navigation and loading feedback for the WebView. Page start and finish broadcast
 * "progress-start-stop" so the progress indicator follows loading. Going offline or a load error
 * loads the default content page and broadcasts "no-internet-dialog" with the failed url, and a
 * TLS error shows a bundled error page. Dns.getLinkType classifies each followed link, which
 * decides whether it loads here, and the Callback hears of each one.
 */
package de.fendania.shop.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obreto.android.util.MyLog;
import com.obreto.android.util.NetworkUtil;

import de.fendania.shop.Dns;

public class DnsWebViewClient extends WebViewClient {

	private final Context context;
	private final DnsWebViewClient.Callback callback;

	public DnsWebViewClient(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Despite its name, onInternalLink is called for every link that gets past the online check,
	 * whatever its type.
	 */
	public interface Callback {
		void onInternalLink(Dns.LinkType linkType, String url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		sendMessage(true);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		sendMessage(false);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
										  String realm) {
		handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// Offline: show the default page and request the dialog, returning true so the WebView
		// does not attempt the url itself.
		if (!NetworkUtil.isOnline(webView.getContext())) {
			webView.loadUrl(Dns.HTTP_DEFAULT_CONTENT);
			showDialogNoInternet(webView, url);
			return true;
		}

		Dns.LinkType linkType = Dns.getLinkType(Uri.parse(url));

		// INTERN links are loaded here explicitly, and the method then returns true.
		if (Dns.LinkType.INTERN.equals(linkType)) {
			webView.loadUrl(url);
		}

		callback.onInternalLink(linkType, url);

		// True for every type except EXTERN, so the WebView never loads those itself. For EXTERN,
		// the default WebViewClient behaviour decides.
		return Dns.LinkType.EXTERN != linkType || super.shouldOverrideUrlLoading(webView, url);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		MyLog.i(String.format("%s ssl", error));
		sendMessage(false);
		// Hides the progress indicator, since the failed page will not finish normally, then shows
		// the bundled TLS error page.
		view.loadUrl("file:///android_asset/tls_error.html");
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Swaps in the default content page and passes the failing url along with the dialog
		// request.
		view.loadUrl(Dns.HTTP_DEFAULT_CONTENT);
		showDialogNoInternet(view, failingUrl);
		MyLog.i(String.format("%s fail: ", failingUrl));
	}

	private void showDialogNoInternet(WebView webView, String url) {
		Intent intent = new Intent("no-internet-dialog");
		intent.putExtra("url", url);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void sendMessage(boolean visible) {
		Intent intent = new Intent("progress-start-stop");
		intent.putExtra("visibility", visible ? View.VISIBLE : View.INVISIBLE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
