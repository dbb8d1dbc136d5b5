/*
 * Keeps a current AudioCacheMap of audio items keyed by URL and drives worker services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents, learning
 * their results from local broadcasts caught by four inner receivers that onCreate registers and
 * onDestroy removes. Requests arrive either as onStartCommand actions or as direct calls through
 * the binder. download marks a URL pending and raises a foreground count. The receivers clear the
 * pending entry, lower the count, and at zero save any changes and drop the notification. Maps
 * reach the worker services through a static registry keyed by cache file name, and unsaved
 * changes are found by comparing lastChangeTime with lastSaveTime.
 */
package uk.dralarix.creflodollar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This {@link android.app.Service} controls two important activities for persisting audio:
 * 1) Downloading and caching the files and 2) Saving and loading the cache manifest
 */
public class AudioCacheService extends Service implements CacheController {

	LocalBroadcastManager localBroadcaster;
	AudioCacheMap currentMap;
	/**
	 * Name of the cache file that currentMap belongs to; empty until switchCache runs. SAVE_CACHE
	 * and LOAD_CACHE fall back to it when no name is given, and download attaches it so the
	 * receivers can tell whether a result belongs to the current cache.
	 */
	String currentFilename = "";
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File name of the save now running. startSaver refuses a second save of the same name while
	 * it is set, and the saver receiver only acts on broadcasts naming it and then resets it to
	 * "".
	 */
	private String savingFilename;
	/**
	 * A load to run once the current save ends. Each saver result (saved, cancelled or error)
	 * starts it when non-empty, and loadCache and the loader receiver clear it when that file is
	 * loaded.
	 */
	private String queuedFilename = "";
	/**
	 * File name of the load now running. loadCache skips a repeat request for it; the loader
	 * receiver resets it on a normal LOADED, on CANCELLED, and on errors outside a merge.
	 */
	private String loadingFilename;
	/**
	 * Set to the current time on every item status change and after a load or merge; compared with
	 * lastSaveTime by hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the running save; copied into lastSaveTime only when that save reports SAVED.
	 */
	private long savingTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of unfinished showForeground calls; it is clamped at zero on each decrement, and
	 * stopForeground runs when it reaches zero.
	 */
	private int foregroundCount;
	/**
	 * URLs with a download in flight. Created lazily and set back to null whenever it empties,
	 * which is why every reader checks for null.
	 */
	private Set<String> pendingUrls;

	/**
	 * Capacity argument passed to every new AudioCacheMap made here.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	private void showForeground(Notification notification) {
		// Each call here must be matched by one decrement in a receiver when a download or update
		// ends, or in download when it queues nothing. The notification is removed only when the
		// count falls back to zero.
		foregroundCount++;
		// The same notification id is used by the PROGRESS handler's notify, so progress updates
		// replace this foreground notification in place.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Publishes a map under a cache file name so the worker services can fetch it with getCache. A
	 * null or empty name is ignored. A null cache removes the entry, because ConcurrentHashMap
	 * does not accept null values.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Records a flag in this service's private preferences under the key "notfound_" followed by
	 * the file name. An empty or null name writes nothing, and apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(filename), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting AudioCacheSaver, so the saver can look it
	 * up by the FILENAME extra alone. A second request for a name already saving is dropped.
	 * savingTime is stamped before the start, so the later SAVED marks only changes up to that
	 * moment as saved.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() == 0) return;
		if (cache != null && !filename.equals(savingFilename)) {
			Intent saveCache = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saveCache.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
			savingFilename = filename;
			savingTime = System.currentTimeMillis();
			// On API 26 and later, startForegroundService requires the started service to call
			// startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saveCache);
		}
	}

	/**
	 * Process-wide registry shared by all instances and by the worker services; it outlives this
	 * service, and onDestroy leaves it intact.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() == 0 || caches == null) return null;
		return caches.get(filename);
	}

	/**
	 * Called when the foreground count reaches zero and from onDestroy; it saves currentMap under
	 * currentFilename only if a status change came after the last completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentMap);
		}
	}

	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Example: a change at 1000 followed by a save started at 1200 that reports SAVED gives
	 * lastSaveTime 1200, so the result is false. A further change at 1300 makes it true again.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A single builder is created on first use and shared by the foreground notification and the
	 * progress updates. Its channel id "audio_cache" matches the channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {


		if (notificationBuilder == null) {

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void addPendingUrl(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this service, which lets in-process clients
		// call the public methods directly.
		return new LocalBinder<>(this);
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26, so older devices use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Gives the service a map from the start, so calls made before any cache file is loaded
		// still have a map to use. The item listener is attached in both cases, so status changes
		// stamp lastChangeTime and are broadcast.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
		}
		currentMap.itemListener = itemListener;

		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance does not register twice. LocalBroadcastManager delivers only broadcasts
		// sent within this process.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("uk.dralarix.creflodollar.FileDownloader.broadcast.PROGRESS");
			filter.addAction("uk.dralarix.creflodollar.FileDownloader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.creflodollar.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late worker result can touch currentMap after it
		// is cleared below.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The pending save runs before currentMap is cleared, because startSaver registers that
		// map for the saver to read.
		saveIfChanged();

		// Detaching the listeners stops a map that lives on in the registry from calling back into
		// this destroyed service.
		if (currentMap != null) {
			currentMap.itemListener = null;
			currentMap.evictionListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	/**
	 * This is called if the service is currently running and the user has removed a task that comes from the service's application.  If you have set {@link ServiceInfo#FLAG_STOP_WITH_TASK ServiceInfo.FLAG_STOP_WITH_TASK} then you will not receive this callback; instead, the service will simply be stopped.
	 * @param rootIntent The original root Intent that was used to launch the task that is being removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Called when the overall system is running low on memory, and actively running processes should trim their memory usage.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Called by the system every time a client explicitly starts the service by calling Context.startService, providing the arguments it supplied and a unique integer token representing the start request.  Do not call this method directly.
	 * @param intent The Intent supplied to Context.startService(Intent), as given.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.  Use with stopSelfResult(int).
	 * @return START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the action string. START and SET_ITEM only start the service, and unknown
		// actions are ignored.
		String action = intent.getAction();
		if (action.equals("uk.dralarix.creflodollar.AudioCache.action.START")) {
			// Nothing to do for this action
		} else if (action.equals("uk.dralarix.creflodollar.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
			// An empty FILENAME extra falls back to the current cache file. If both are empty,
			// queueSave and loadCache do nothing.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, a save is started only when hasUnsavedChanges is true;
			// without it, the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("uk.dralarix.creflodollar.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				queueSave(filename);
			}
		} else if (action.equals("uk.dralarix.creflodollar.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("uk.dralarix.creflodollar.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("uk.dralarix.creflodollar.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("uk.dralarix.creflodollar.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("uk.dralarix.creflodollar.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
			deleteCached(url);
		}

		// The service is not recreated by the system after its process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Return true if you would like this service's onRebind(Intent) method to be called the next time a new client binds.
	 * @param intent The Intent that was used to bind to this service, as given to Context.bindService.
	 * @return Return true to receive a call to onRebind(Intent) when the next client is bound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Makes the named cache current. If a map is already registered under that name, it is
	 * adopted; with evict true, the entries of the previous current map are merged into it with
	 * mergeFrom. Otherwise a new empty map is registered and a load is started. Example: the
	 * current map holds A, "b" is registered with B, and switchCache("b", true) gives
	 * B.mergeFrom(A) and currentMap = B.
	 */
	final void switchCache(String filename, boolean evict) {


		AudioCacheMap map = getCache(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
			currentMap.itemListener = itemListener;
			// Associate the cache file name because the new cache is now current
			registerCache(filename, currentMap);
			loadCache(filename);
		} else {
			map.evictionListener = evictionListener;
			map.itemListener = itemListener;
			// Merge the cached values into the new cache
			if (evict && currentMap != null
					&& map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		// Set last in both branches, so the loader's later LOADED for this name matches
		// currentFilename in the loader receiver.
		currentFilename = filename;


	}

	/**
	 * Always saves currentMap, whatever map is registered under filename; startSaver then
	 * re-registers currentMap under that name.
	 */
	final void queueSave(String filename) {
		startSaver(filename, currentMap);
	}

	final void loadCache(String filename) {


		// Starts AudioCacheLoader for the file, and its result reaches AudioCacheLoaderReceiver. A
		// request for the file already loading is dropped until loadingFilename is reset.
		if (filename == null || filename.length() == 0) return;

		// Skip if this file is already being loaded
		if (!filename.equals(loadingFilename)) {
			Intent loadCache = new Intent(this, AudioCacheLoader.class);
			loadCache.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadCache);
			// A load waiting on a save is fulfilled by this call, so the saver receiver must not
			// start it again.
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}

	}

	/**
	 * Sends the generic error with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.ERROR_MESSAGE", message);
		intent.putExtra("uk.dralarix.creflodollar.extra.FILE", file);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {


		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);

	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Download the file associated with the provided URL and store it locally.
	 */
	public final boolean queueDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, when a download was started, or when the file
	 * is already on disk. It returns false with no map, with an empty URL, or when offline and a
	 * download is needed.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onAutoplay) {

		// A repeat request for a pending URL returns before showForeground, so it never raises the
		// count twice.
		if (isPending(uri)) return true;

		// The count is raised before anything is known, and the check at the end takes it back if
		// nothing was queued. Example: the count is 0, this makes it 1, and a cached file brings
		// it back to 0 and stops the foreground.
		showForeground(getNotificationBuilder().setContentText("").build());
		boolean download = false;
		if (currentMap != null && uri != null && uri.length() > 0) {
			// overwrite forces a new download even when the map reports the item cached.
			if (overwrite || !currentMap.isCached(uri)) {
				// Download the file
				if (ConnectivityUtil.isOnline()) {
					// Setting QUEUED fires the item listener, which stamps lastChangeTime and
					// broadcasts STATUS_CHANGE.
					currentMap.setStatus(uri, CacheItem.Status.QUEUED);
					new File(currentMap.getDirectory()).mkdirs();
					// The new path is stored in the map first, and TO_PATH is then read back from
					// the map, so the downloader writes where the map will look.
					String path = currentMap.newDownloadPath(uri);
					currentMap.setPath(uri, path);
					Intent download_audio = new Intent(this, FileDownloader.class);
					download_audio.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", uri);
					download_audio.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", currentMap.getItemPath(uri));
					download_audio.putExtra("uk.dralarix.creflodollar.extra.ACCEPT_HEADER", "audio/*");
					download_audio.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", autoplay);
					download_audio.putExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME", currentFilename);
					download_audio.putExtra("uk.dralarix.creflodollar.extra.TIMESTAMP", System.currentTimeMillis());
					if (onAutoplay != null) {
						download_audio.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT", onAutoplay);
					}
					download_audio.putExtra("uk.dralarix.creflodollar.extra.OVERWRITE", false);
					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					download_audio.putStringArrayListExtra("uk.dralarix.creflodollar.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					startService(download_audio);
					// Marking the URL pending after startService keeps the end-of-method check
					// from taking back the foreground count.
					addPendingUrl(uri);
					download = true;
				}
			} else {
				// The map says cached, but the file itself is checked, because it can be missing
				// on disk.
				String itemPath = currentMap.getItemPath(uri);
				File cachedFile = new File(itemPath);
				if (cachedFile.exists()) {
					// A file present on disk resets the status to READY and is reported as
					// ALREADY_IN_CACHE instead of being downloaded.
					currentMap.setStatus(uri, CacheItem.Status.READY);
					download = true;
					broadcastAlreadyInCache(uri, itemPath);
				} else {
					// File doesn't exist. Download the file.
					if (ConnectivityUtil.isOnline()) {
						currentMap.setStatus(uri, CacheItem.Status.QUEUED);
						new File(currentMap.getDirectory()).mkdirs();
						String path = currentMap.newDownloadPath(uri);
						currentMap.setPath(uri, path);
						Intent download_audio = new Intent(this, FileDownloader.class);
						download_audio.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", uri);
						download_audio.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", currentMap.getItemPath(uri));
						download_audio.putExtra("uk.dralarix.creflodollar.extra.ACCEPT_HEADER", "audio/*");
						download_audio.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", autoplay);
						download_audio.putExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME", currentFilename);
						download_audio.putExtra("uk.dralarix.creflodollar.extra.TIMESTAMP", System.currentTimeMillis());
						if (onAutoplay != null) {
							download_audio.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT", onAutoplay);
						}
						download_audio.putExtra("uk.dralarix.creflodollar.extra.OVERWRITE", false);
						ArrayList<String> badTypes = new ArrayList<>();
						badTypes.add("text/html");
						download_audio.putStringArrayListExtra("uk.dralarix.creflodollar.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
						startService(download_audio);
						addPendingUrl(uri);
						download = true;
					}
				}
			}
		}
		// Nothing was queued (the file was cached, or there is no connection), so the count
		// raised above is taken back here.
		if (!isPending(uri)) {
			foregroundCount--;
			if (foregroundCount <= 0) {
				foregroundCount = 0;
				stopForeground(true);
			}
		}
		return download;
	}

	/**
	 * Empty string when there is no current map.
	 */
	public final String getCacheDirectory() {
		return (currentMap != null) ? currentMap.getDirectory() : "";
	}

	/**
	 * The file of that name in the cache folder, or "" without a current map.
	 */
	public final String getFilePath(String filename) {
		return (currentMap != null) ? new File(currentMap.getDirectory(), filename).getAbsolutePath() : "";
	}

	/**
	 * Deletes the cached file for a key. Needs a map, a non-empty key, connectivity and an item
	 * the map reports cached. It then returns true even when the path is empty and nothing is
	 * deleted; the outcome arrives later as DELETED or ERROR.
	 */
	public final boolean deleteCached(final String key) {
		boolean queued = false;
		if (currentMap != null && key != null && key.length() > 0
				&& ConnectivityUtil.isOnline()) {
			if (currentMap != null && currentMap.isCached(key)) {
				final String path = currentMap.getItemPath(key);
				// The delete may end after onDestroy has cleared currentMap, so the map is kept here.
				final AudioCacheMap map = currentMap;
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// The deletion runs as an async task, so the map update and DELETED
						// broadcast happen in the callback after this method has returned.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean success) {
								if (success) {
									map.setDownloaded(key, false);
									map.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// A file already missing is only marked not downloaded; no DELETED
						// broadcast is sent on this path.
						currentMap.setDownloaded(key, false);
						currentMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				queued = true;
			}
		}
		return queued;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
		intent.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
		intent.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String key) {
		return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isReady(String key) {
		return (currentMap != null) ? currentMap.isReady(key) : false;
	}

	public final boolean isCached(String key) {
		return (currentMap != null) ? currentMap.isCached(key) : false;
	}

	public final String getItemPath(String key) {
		return (currentMap != null) ? currentMap.getItemPath(key) : "";
	}

	public final String getItemName(String key) {
		return (currentMap != null) ? currentMap.getItemName(key) : "";
	}

	// Direct accessors to cache items

	public final void setItemStatusAt(String key, int progress, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatusAt(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (currentMap != null) {
			currentMap.setProgress(key, progress);
		}
	}

	public final void setItemDownloaded(String key, boolean downloaded) {
		if (currentMap != null) {
			currentMap.setDownloaded(key, downloaded);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
		intent.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Records the change time and broadcasts item status changes, then forwards them to the listener.
	 */
	private CacheListener itemListener = new CacheListener() {

		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			// Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until
			// the SAVED of a save started after it.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("uk.dralarix.creflodollar.extra.STATUS", status.name());
			intent.putExtra("uk.dralarix.creflodollar.extra.FILE", key);
			localBroadcaster.sendBroadcast(intent);

			// Forward the notification
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}

	};

	/**
	 * Turns a map's file-deletion results into DELETED or ERROR broadcasts, the same ones
	 * deleteCached's callback sends.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {

		@Override
		public void onFileDeleted(String key, String path, boolean success) {


			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}

	};

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
	 * download belongs to a cache other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();


			if ("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("uk.dralarix.creflodollar.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("uk.dralarix.creflodollar.extra.PATH");

					// Autoplay fires before the pending bookkeeping, using the intent carried in
					// the broadcast's extras.
					if (intent.getBooleanExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", false)) {
						PendingIntent onAutoplay = intent.getParcelableExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT");
						if (onAutoplay != null) {
							try {
								onAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}

					// Only a URL still pending here lowers the foreground count. Otherwise
					// DOWNLOADED is still broadcast, but the count is left alone.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// At zero, the changes are saved before the notification is dropped. The
						// same pattern follows each download that ends.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("uk.dralarix.creflodollar.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("uk.dralarix.creflodollar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("uk.dralarix.creflodollar.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles FileDownloader progress and results. A broadcast is acted on when it carries the
	 * current cache file name, or when the current map reports the URL ready.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {


			// Unpack the extras from the intent
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing or names another cache file; such downloads still
			// update the current map when it reports the URL ready.
			boolean recognizedFilename = (cacheFilename != null && cacheFilename.equals(currentFilename));

			if ("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (recognizedFilename || currentMap.isReady(fromUri)) {
						String toPath = intent.getStringExtra("uk.dralarix.creflodollar.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// A DOWNLOADING broadcast marks the URL as pending here too, even if this
						// service did not start that download; then it also raises the foreground
						// count, which the end of that download takes back.
						if (!isPending(fromUri)) {
							showForeground(getNotificationBuilder().setContentText("").build());
						}
						addPendingUrl(fromUri);
						Intent downloading = new Intent();
						downloading.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
						downloading.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", toPath);
						localBroadcaster.sendBroadcast(downloading);
					}
				}
			}
			if ("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (recognizedFilename || currentMap.isReady(fromUri)) {


						String toPath = intent.getStringExtra("uk.dralarix.creflodollar.extra.TO_PATH");
						currentMap.setDownloaded(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", false)) {
							PendingIntent onAutoplay = intent.getParcelableExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT");
							if (onAutoplay != null) {
								try {
									onAutoplay.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}

						// Computed before the URL leaves pendingUrls, since after the removal
						// isPending would always be false here.
						boolean markDone = recognizedFilename || isPending(fromUri);

						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (markDone) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If we didn't recognize the filename, then assume it's a different cache and
					// let AudioCacheUpdater record the downloaded file there.
					if (!recognizedFilename) {
						String toPath = intent.getStringExtra("uk.dralarix.creflodollar.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent update_file_cache = new Intent("uk.dralarix.creflodollar.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Every original extra is copied, including AUTOPLAY and
								// AUTOPLAY_INTENT, so the updater gets the autoplay details too;
								// the three explicit extras are then set on top.
								update_file_cache.putExtras(intent.getExtras());
							}
							update_file_cache.putExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							update_file_cache.putExtra("uk.dralarix.creflodollar.extra.KEY", fromUri);
							update_file_cache.putExtra("uk.dralarix.creflodollar.extra.PATH", toPath);
							// Started even when the current map was updated above, so the cache
							// file named in the broadcast also records the download.
							ContextCompat.startForegroundService(AudioCacheService.this, update_file_cache);
						}
					}
				}
			} else if ("uk.dralarix.creflodollar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (recognizedFilename || currentMap.isReady(fromUri)) {
						long progressBytes = intent.getLongExtra("uk.dralarix.creflodollar.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("uk.dralarix.creflodollar.extra.TOTAL_BYTES", 0);
						String filename = "";
						String toPath = intent.getStringExtra("uk.dralarix.creflodollar.extra.TO_PATH");
						if (toPath != null) {
							// Shows only the last path segment. Example: "/files/cache/ep1.mp3"
							// gives "ep1.mp3"; a path with only backslashes is split on the last
							// backslash, and a path with no separator is shown whole.
							int slash = toPath.lastIndexOf('/');
							if (slash < 0) {
								slash = toPath.lastIndexOf('\\');
							}
							if (slash >= 0) {
								filename = toPath.substring(slash + 1);
							} else {
								filename = toPath;
							}
						}

						// Both byte counts are narrowed to int for setProgress, so they map
						// directly only below 2^31 bytes. A total of 0 with indeterminate false
						// shows an empty bar.
						Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("uk.dralarix.creflodollar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (recognizedFilename || currentMap.isReady(fromUri)) {
						// The CANCELLED status change stamps lastChangeTime, so the save made when
						// the count reaches zero includes it.
						currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (recognizedFilename || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("uk.dralarix.creflodollar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (recognizedFilename || currentMap.isReady(fromUri)) {
						currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
						// A non-empty ERROR_MESSAGE is passed on with the URL as FILE; otherwise
						// the generic error with an empty FILE is sent.
						String message = intent.getStringExtra("uk.dralarix.creflodollar.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent error = new Intent();
							error.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("uk.dralarix.creflodollar.extra.ERROR_MESSAGE", message);
							error.putExtra("uk.dralarix.creflodollar.extra.FILE", fromUri);
							localBroadcaster.sendBroadcast(error);
						} else {
							broadcastError();
						}
						// As with cancellation, the count falls only for the current cache's
						// downloads or URLs pending here, so a download this service never counted
						// cannot lower the count.
						if (recognizedFilename || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the results broadcast by AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				// Broadcasts for any other file name are ignored, so a stale or foreign save
				// result leaves savingFilename alone.
				if (filename != null && filename.equals(savingFilename)) {
					// Stamped with the time the save started, so a change recorded while it ran
					// still counts as unsaved.
					lastSaveTime = savingTime;
					Intent saved = new Intent();
					saved.setAction("uk.dralarix.creflodollar.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(saved);
					savingFilename = "";
					// A waiting load starts only once the save has ended, whatever its outcome, so
					// it never runs alongside the save.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {


				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime is left as it was, so changes made before the cancelled save
					// still count as unsaved.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}

				}

			} else if ("uk.dralarix.creflodollar.AudioCacheSaver.broadcast.ERROR".equals(action)) {


				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose file is to be folded
	 * into the current cache and then removed; other loads apply only to the current cache file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();
			if ("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge path: the loaded map is looked up in the registry under the loaded
					// file name. The current entries are merged into it, it becomes current, and
					// it is re-registered under currentFilename. The old file is then deleted from
					// app-private storage, flagged not found, and dropped from the registry.
					if (intent.getBooleanExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						String mergeFile = filename;
						if (mergeFile != null && mergeFile.length() > 0
								&& !mergeFile.equals(currentFilename)) {
							AudioCacheMap mergeMap = getCache(mergeFile);
							if (mergeMap != null) {
								if (mergeMap != null) {
									mergeMap.evictionListener = evictionListener;
									mergeMap.itemListener = itemListener;
									if (mergeMap != currentMap
											&& currentMap != null) {
										mergeMap.mergeFrom(currentMap);
									}
									currentMap = mergeMap;
									// Cache is now associated with the current file name
									registerCache(currentFilename, currentMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory, the same place a cache file name refers to
								// here.
								File doomedFile = getFileStreamPath(mergeFile);
								String doomedFileName = doomedFile.getAbsolutePath();
								if (doomedFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
											// Result is ignored
										}
									}).execute(doomedFileName);
								}
								markNotFound(AudioCacheService.this, mergeFile);
								// Drop the merged cache from the registry
								if (mergeFile != null && mergeFile.length() > 0
										&& caches != null) {
									caches.remove(mergeFile);
								}

								merged = true;
							}
						}
						if (merged) {
							// Stamping a change makes the merged map count as unsaved, so the next
							// saveIfChanged writes it under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// The map registered under this name is adopted, and the entries gathered
						// before the load finished are merged into it.
						switchCache(filename, true); // That will set the cache
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						// Marks the merged result as unsaved so that it is written back by the
						// next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}


			} else if ("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";

				}

			} else if ("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				// A missing merge source only sets the not-found flag; no error is sent and
				// loadingFilename is left alone.
				if (intent.getBooleanExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("uk.dralarix.creflodollar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.creflodollar.extra.FILENAME");
				// Errors from merge loads are ignored; only the load matching loadingFilename
				// reports an error and resets it.
				if (!intent.getBooleanExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}

	}
}
