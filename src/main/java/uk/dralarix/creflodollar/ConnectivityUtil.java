package uk.dralarix.creflodollar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device's ConnectivityManager about the network. It holds the application context,
 * which {@link CreflodollarApplication} hands it when the app starts.
 */
public final class ConnectivityUtil {

	static Context context;

	private ConnectivityUtil() {
	}

	private static NetworkInfo activeNetwork() {
		if (context == null) return null;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
