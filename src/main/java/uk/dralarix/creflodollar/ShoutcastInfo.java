package uk.dralarix.creflodollar;

/**
 * The figures of a Shoutcast server's status page.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/**
	 * 1 while the stream is on the air, 0 when it is not.
	 */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no figures".
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * The page's body, without its tags, is
	 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	 * (the song title may hold commas itself). Returns null when the body is not in that form.
	 */
	static ShoutcastInfo parse(String html)
	{
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6)
		{
			return null;
		}
		try
		{
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6].trim() : "");
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
