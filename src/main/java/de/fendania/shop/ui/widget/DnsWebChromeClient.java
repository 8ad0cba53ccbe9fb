/*
 * Connects the WebView's geolocation prompts and file inputs to the hosting Activity.
 * onShowFileChooser keeps the WebView's callback in uploadMessages and starts a GET_CONTENT picker
 * for a result. The Activity must then pass that result to receiveUploadIntent, which delivers the
 * chosen URIs and clears the callback.
 */
package de.fendania.shop.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obreto.android.util.MyLog;

import de.fendania.shop.BuildConfig;
import de.fendania.shop.ui.DnsActivity;

public class DnsWebChromeClient extends WebChromeClient {
	/**
	 * Pending file callback. It is non-null only between onShowFileChooser and the next
	 * receiveUploadIntent or picker launch failure.
	 */
	private ValueCallback<Uri[]> uploadMessages;
	private final Activity activity;
	/**
	 * Request codes for startActivityForResult; the Activity's result handling needs them to tell
	 * the two picker launches apart.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;
	public static final int REQUEST_SELECT_FILE = 100;

	public DnsWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		super.onPermissionRequest(request);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The last argument, false, means the answer is not remembered, so every prompt repeats
		// the origin check.
		MyLog.i(String.format("%s requested location", origin));
		// Only the shop's own origin gets the location.
		callback.invoke(origin, DnsActivity.isSameOrigin(Uri.parse(origin), Uri.parse(BuildConfig.base_url)), false);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooser(uploadMsg, "*/*");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg, acceptType, null);
	}

	public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
		activity.startActivityForResult(
			Intent.createChooser(createUploadIntent(), "File Chooser"),
			FILECHOOSER_RESULTCODE
		);
	}

	@SuppressLint("ObsoleteSdkInt")
	@Override
	public boolean onShowFileChooser(
		WebView webView,
		ValueCallback<Uri[]> filePathCallback,
		WebChromeClient.FileChooserParams fileChooserParams
	) {
		// A picker still pending is answered with null, i.e. cancelled, before the new callback
		// replaces it, so every callback gets exactly one answer.
		if (uploadMessages != null) {
			uploadMessages.onReceiveValue(null);
		}

		uploadMessages = filePathCallback;

		try {
			activity.startActivityForResult(
				createUploadIntent(),
				REQUEST_SELECT_FILE
			);
		} catch (ActivityNotFoundException ignored) {
			// Nothing on the device handles GET_CONTENT. Returning false clears the callback and
			// leaves cancelling the request to the WebView.
			uploadMessages = null;
			return false;
		}
		return true;
	}

	private Intent createUploadIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType("*/*");

	}

	/**
	 * parseResult yields null on cancel and the picked URIs otherwise. Clearing the field
	 * afterwards makes a repeated result a no-op.
	 */
	public void receiveUploadIntent(Intent data, int resultCode) {
		if (uploadMessages == null) {
			return;
		}

		uploadMessages.onReceiveValue(
			FileChooserParams.parseResult(resultCode, data)
		);
		uploadMessages = null;
	}


}
