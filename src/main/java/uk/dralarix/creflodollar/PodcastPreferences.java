package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio settings kept in the app's preferences.
 */
public final class PodcastPreferences
{
	private static final String PREFERENCES_NAME = "uk.dralarix.creflodollar.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type; STREAM when none is stored or the stored name is unknown.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try
		{
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
