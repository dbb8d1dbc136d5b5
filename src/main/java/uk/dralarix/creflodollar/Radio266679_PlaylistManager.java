/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any context without a service instance. A loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests read, and that AudioService is also given. Cancellation
 * arrives through onStartCommand on the main thread. It sets a flag, cancels the active loader or
 * expander, and stops the service.
 */
package uk.dralarix.creflodollar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import uk.dralarix.creflodollar.Playlist.PlaylistExpander;
import uk.dralarix.creflodollar.Playlist.PlaylistExpander.BuildState;
import uk.dralarix.creflodollar.Playlist.PlaylistLoader;
import uk.dralarix.creflodollar.Playlist.PlaylistLoader.LoadState;

/**
 * A service for loading, expanding and saving playlists.<br />
 * Results are reported as local broadcasts. A cancel action sent with startService is handled
 * immediately in onStartCommand.
 */
public class Radio266679_PlaylistManager extends IntentService
{
	/**
	 * Each action and broadcast name is the getActionPrefix() string plus a suffix, so senders and
	 * receivers must use these constants rather than retyped literals.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Extra keys are plain literals, not built from getActionPrefix(), so their prefix differs
	 * from the one used by actions and broadcasts.
	 */
	public static final String EXTRA_FILENAME = "uk.dralarix.creflodollar.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.creflodollar.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "uk.dralarix.creflodollar.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long; when the extra is absent onHandleIntent uses one day, and zero or a negative
	 * value turns the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.creflodollar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are string-array resource ids for the expander; each defaults to 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "uk.dralarix.creflodollar.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.creflodollar.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.creflodollar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.creflodollar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.creflodollar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";		// Indicates that the playlist file has been successfully loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	// Indicates that the playlist could not be loaded
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";	// Indicates that the playlist has been expanded
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * A prefix to distinguish between intents. Can be used for both input actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "uk.dralarix.creflodollar.Radio266679.PlaylistManager.";
	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService destroys once its queue
	 * drains; EXPAND and SAVE both start from this value.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by every load and save; volatile so onStartCommand and onDestroy on the main thread
	 * see the one in use.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts read their
	 * EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio266679_PlaylistManager() {
		super("Radio266679_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a stored playlist is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio266679_PlaylistManager.ACTION_LOAD, null, context, Radio266679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a new Playlist only if the loader ended in LOADED, was not cancelled and passed the
	 * age check; then status becomes FRESH and AudioService gets the playlist. Otherwise it
	 * returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the
	 * loader was cancelled or ended in another state.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is sampled before loading, so the load's own duration is not counted as
				// age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Only a playlist that did load, and was not cancelled, is checked for age and used.
				if (!loader.isCancelled() && loader.state == LoadState.LOADED) {
					final long loadedTimeStamp = loader.timestamp;
					// Example: max age 86,400,000 ms (one day) and a timestamp 90,000,000 ms old
					// gives elapsed > max, so STALE; a negative elapsed time, meaning a timestamp
					// in the future, is also treated as stale.
					final long elapsedMillisecs = currentTime - loadedTimeStamp;
					if (maxAgeMillisecs > 0 &&
							(elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist newPlaylist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.setPlaylist(newPlaylist);
					return newPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when the key is missing; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match the ones saveStatus writes.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("example.radioapp.Radio266679.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
				sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio266679_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Callers set the status first, because EXTRA_STATUS is taken from the field rather than a
	 * parameter.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio266679_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so the status is stored before the worker thread moves on to
	 * the next step.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("example.radioapp.Radio266679.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio266679_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new PlaylistLoader, and storing that in the loader field lets a cancel
	 * reach the save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		try {
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Every status change goes to both the field and shared preferences; broadcasts read the field
	 * and the static queries read the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any ContextWrapper can call them without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status.equals(PlaylistStatus.LOADING) ||
				status.equals(PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status.equals(PlaylistStatus.SAVING) ||
				status.equals(PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // All broadcasts go through this manager, so it must be set before onHandleIntent runs.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress loader is marked cancelled unless the status is SAVING, which leaves a
		// running save alone; the expander is cancelled while it is building or pending.
		if (!status.equals(PlaylistStatus.SAVING) &&
				loader != null &&
				((loader.state == LoadState.LOADING) ||
						(loader.state == LoadState.SAVING))) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null &&
				((expander.state == BuildState.BUILDING) ||
						(expander.state == BuildState.PENDING))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true straight away.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, so a cancel that arrives during the load
				// turns even a built playlist into a CANCELLED_LOADING error.
				if (cancelled ||
						(loader != null &&
								loader.isCancelled()) ||
						(expander != null &&
								expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loaded != null) {
					if (loaded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the current one before the broadcast, so receivers
						// that call getCurrentPlaylist see it.
						Radio266679_PlaylistManager.setCurrentPlaylist(loaded);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra tells receivers why, for example STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio266679_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = currentPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion so the error broadcasts below can still name the
				// playlist.
				String playlistId = toExpand.playlistId; // this is needed for the broadcasts
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// getStringExtra gives null when the filename is absent, and "".equals(null) is
				// false, so the flag is still read; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.playlistId);
				} else if (toExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(toExpand.playlistId, toExpand.info);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.name = toExpand.name;
							expander.author = toExpand.author;
							expander.genre = toExpand.genre;
							expander.activityClassName = toExpand.activityClassName;
							expander.source = toExpand.source;
							// build() runs synchronously on the worker thread; a cancel from the
							// main thread goes through expander.cancel().
							expanded = expander
									.withResources(files, titles, descriptions, trackTypes)
									.build();
	
						}
					}
				}
				// Cancellation is checked after build returns, so a cancelled build is reported
				// even if it produced a playlist.
				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast is sent and before the result
					// becomes the current playlist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio266679_PlaylistManager.setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Saving runs inside the same intent, so status goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist toSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			}
		}
		
	}

	// Cancellation is handled here so that it takes effect without waiting in the intent queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel does not wait behind
		// the running job. The intent still reaches the queue through super, but no branch in
		// onHandleIntent matches it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
