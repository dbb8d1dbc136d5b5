package uk.dralarix.creflodollar;

import android.content.Context;

/**
 * Names the app shows of itself.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The title of the station with this index in the station list, or the app's name when the
	 * index names no station (-1).
	 */
	public static String getDisplayName(Context context, int stationId)
	{
		String[] stations = context.getResources().getStringArray(R.array.Radio266679_track_titles);
		if (stationId >= 0 && stationId < stations.length)
		{
			return stations[stationId];
		}
		return context.getString(R.string.app_name);
	}
}
