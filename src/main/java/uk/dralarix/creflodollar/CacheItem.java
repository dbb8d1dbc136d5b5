package uk.dralarix.creflodollar;

import java.io.Serializable;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache folder, whether that
 * file is fully downloaded, and the entry's status.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public boolean downloaded;
	public Status state = Status.NONE;
	/**
	 * The file's name in the cache folder; "" until a download path is set.
	 */
	public String filename = "";
	public int progress;

	/**
	 * A fresh item standing in for a missing one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
