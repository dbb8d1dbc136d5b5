package uk.dralarix.creflodollar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename (AudioCacheService.getCache) to the file of
 * that name in the app's files folder, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Puts a cache service started with startForegroundService (this one or AudioCacheUpdater) in
	 * the foreground. The channel is created by AudioCacheService, which starts them.
	 */
	static void enterForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("uk.dralarix.creflodollar.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
