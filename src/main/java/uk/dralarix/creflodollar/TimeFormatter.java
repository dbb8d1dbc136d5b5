package uk.dralarix.creflodollar;

import java.util.Locale;

/**
 * Formats a playback position for display.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on; 75000 gives "1:15". Negative counts as 0.
	 */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
