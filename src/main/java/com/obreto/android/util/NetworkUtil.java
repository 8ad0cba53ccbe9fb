/*
 * Reports whether the device has an active network connection. On Android 10 and newer it checks
 * NetworkCapabilities; on older versions it uses the NetworkInfo check.
 */
package com.obreto.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

public class NetworkUtil {

	/**
	 * Prueft ob eine Verbindung zum Internet vorhanden ist.
	 *
	 * @return true, wenn eine Verbindung besteht.
	 */
	@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
	@SuppressLint("MissingPermission")
	public static boolean isOnline(@NonNull final Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// On Q and newer, a network counts as online only if its capabilities report Wi-Fi,
		// cellular, Ethernet or Bluetooth transport. A null active network or null capabilities
		// gives false. Only the transport is checked, not whether the network actually reaches the
		// internet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork == null) {
				return false;
			}
			NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
			// @formatter:off
			return capabilities != null && (
			    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
			        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
			        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
			        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
			// @formatter:on
		} else {
			// Below Q, getActiveNetworkInfo returns null when there is no default network, which
			// also yields false.
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		}
	}
}
