package uk.dralarix.creflodollar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) into the cache named AUDIO_CACHE_FILENAME when that
 * cache is not the current one: the registered map if there is one, else the one saved in its
 * file, else a new one; the map is then written to its file. It broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("uk.dralarix.creflodollar.extra.KEY");
		String path = intent.getStringExtra("uk.dralarix.creflodollar.extra.PATH");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					cache = file.exists() ? AudioCacheMap.readFrom(file)
							: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				cache.setPath(key, path);
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.writeTo(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
