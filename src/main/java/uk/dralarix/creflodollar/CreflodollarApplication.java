/*
 * Gives ConnectivityUtil the application context at startup so its network checks can run.
 */
package uk.dralarix.creflodollar;

import android.app.Application;

public class CreflodollarApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtil.context = getApplicationContext();
	}
}
