package uk.dralarix.creflodollar;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener {

	void onStatusChanged(String key, CacheItem.Status status);
}
