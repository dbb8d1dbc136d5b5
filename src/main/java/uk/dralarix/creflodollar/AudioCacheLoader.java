package uk.dralarix.creflodollar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the file of the given name in the app's files folder and registers
 * it under that name (AudioCacheService.registerCache). It broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with the filename and the MERGE_AND_DELETE flag it was given, which tells
 * AudioCacheService to merge the map into its current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", false);
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheMap cache = AudioCacheMap.readFrom(file);
					// A loader stopped while reading leaves the registry as it was.
					if (cancelled) {
						result = "CANCELLED";
					} else {
						AudioCacheService.registerCache(filename, cache);
						result = "LOADED";
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		Intent broadcast = new Intent("uk.dralarix.creflodollar.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
		broadcast.putExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
