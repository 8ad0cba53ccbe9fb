/*
 * Hands downloads started in a WebView to the system DownloadManager, passing along the page's
 * cookies and user agent and saving the file in the public Downloads folder. Before Android 13,
 * onDownloadStart first asks for write-storage permission through the PermissionDelegate. If
 * permission is refused it offers a retry or the app's settings page. download() registers a
 * completion receiver and broadcasts a local "progress-start-stop" message to show progress, and
 * that receiver hides it again when a download finishes.
 */
package de.fendania.shop.ui.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obreto.android.util.MyLog;

import de.fendania.shop.R;
import de.fendania.shop.permission.PermissionDelegate;

import java.util.Objects;

public class DnsDownloadListener implements DownloadListener {

	/**
	 * Id returned by enqueue. It starts at 0, and the completion receiver sets it to -1 once it
	 * has seen a completion.
	 */
	private long downloadId;
	private final Context context;
	private final PermissionDelegate permissionDelegate;

	public DnsDownloadListener(Context context, PermissionDelegate permissionDelegate) {
		this.context = context;
		this.permissionDelegate = permissionDelegate;
	}

	/**
	 * Listens for DownloadManager.ACTION_DOWNLOAD_COMPLETE and turns the progress indicator off.
	 */
	private final BroadcastReceiver onComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// download() registers this receiver for each download; one completion releases it.
			context.unregisterReceiver(this);
			// Hides the indicator before the id check, so it is hidden even when downloadId is
			// already -1.
			sendMessage(false);
			if (downloadId == -1) {
				return;
			}
			downloadId = -1;
		}
	};

	/**
	 * Local, in-app broadcast. DnsWebViewClient sends the same action and extra, so both classes
	 * drive the same progress indicator through View.VISIBLE or View.INVISIBLE.
	 */
	private void sendMessage(boolean visible) {
		Intent intent = new Intent("progress-start-stop");
		intent.putExtra("visibility", visible ? View.VISIBLE : View.INVISIBLE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@SuppressLint("WrongConstant")
	private void download(String url, String userAgent, String contentDisposition, String mimetype) {
		// The flag-taking registerReceiver overload is used from Android 13 on. There,
		// RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} else {
			context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
		}

		sendMessage(true);

		// The WebView's cookies for this url go into the request, so a file behind a login
		// downloads with the same session as the page.
		String cookie = CookieManager.getInstance().getCookie(url);
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		MyLog.i(String.format("my_download %s", url));
		MyLog.i(String.format("my_download %s", mimetype));
		MyLog.i(String.format("my_download %s", contentDisposition));

		// The generic "application/x-download" type is saved as "application/pdf"; any other type,
		// null included, passes through unchanged.
		request.setMimeType(Objects.equals(mimetype, "application/x-download") ? "application/pdf" : mimetype);
		request.addRequestHeader("cookie", cookie);
		request.addRequestHeader("User-Agent", userAgent);
		request.setDescription("Downloading...");
		// Title and file name both come from guessFileName. For example, ".../invoice.pdf" with no
		// Content-Disposition gives "invoice.pdf".
		request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(
			Environment.DIRECTORY_DOWNLOADS,
			URLUtil.guessFileName(url, contentDisposition, mimetype)
		);
		if (downloadManager == null) {
			return;
		}

		// enqueue starts the download in the background and returns its id; completion arrives
		// through the registered receiver.
		downloadId = downloadManager.enqueue(request);
	}

	@Override
	public void onDownloadStart(
		String url,
		String userAgent,
		String contentDisposition,
		String mimetype,
		long contentLength
	) {

		// Only releases before Android 13 ask for WRITE_EXTERNAL_STORAGE here; newer releases
		// download straight away.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			permissionDelegate.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(permission -> {
				if (permission.granted) {
					download(url, userAgent, contentDisposition, mimetype);
				} else if (permission.shouldShowRequestPermissionRationale) {
					// Rationale dialog. Retry calls onDownloadStart again with the same arguments,
					// which repeats the permission request.
					new AlertDialog.Builder(context)
						.setTitle(R.string.permission_storage_rationale_title)
						.setMessage(R.string.permission_storage_rationale_message)
						.setNegativeButton(R.string.permission_rationale_cancel, (dialog, i) -> dialog.dismiss())
						.setPositiveButton(R.string.permission_rationale_retry, (dialog, i) -> {
							onDownloadStart(
								url,
								userAgent,
								contentDisposition,
								mimetype,
								contentLength
							);
						})
						.show();
				} else {
					// Handle case where rationale should not be shown (permanently denied)
					new AlertDialog.Builder(context)
						.setTitle(R.string.permission_storage_rationale_title)
						.setMessage(R.string.permission_storage_rationale_settings_message)
						.setNegativeButton(R.string.permission_rationale_cancel, (dialog, i) -> dialog.dismiss())
						.setPositiveButton(R.string.permission_goto_settings, (dialog, i) -> {
							// A "package:" URI opens this app's system details page, where the
							// user can grant storage access by hand.
							Uri uri = Uri.fromParts("package", context.getPackageName(), null);
							Intent intent = new Intent()
								.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
								.setData(uri);
							context.startActivity(intent);
						})
						.show();

				}
			});
		} else {
			download(url, userAgent, contentDisposition, mimetype);

		}
	}

}
