/*
 * Answers whether the device's active network is connected, by asking the system's
 * ConnectivityManager.
 */
package org.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {

	// True when the active network is connected
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, NetworkInfo is null, so the result is false.
		return info != null && info.isConnected();
	}
}
