/*
 * Answers connectivity questions from the active network reported by ConnectivityManager, using an
 * application context stored by init. Every check returns false while the context or the service
 * is missing.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. The application context comes from init, which the cache service
 * calls when it is created; before that there is no network.
 */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	public static void init(Context context) {
		// Storing the application context rather than the caller's context avoids holding on to an
		// activity or service after it ends.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		if (appContext == null) {
			return null;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
	}
}
