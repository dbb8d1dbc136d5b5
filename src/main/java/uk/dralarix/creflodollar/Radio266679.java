/*
 * Shows a radio playlist, plays it through a bound AudioService and tracks cache state through a
 * bound AudioCacheService. The playlist is either built here from four resource arrays or obtained
 * from Radio266679_PlaylistManager through LOAD and EXPAND service intents, whose results come
 * back as PLAYLIST_* local broadcasts. onStart binds both services and registers the receivers;
 * onStop saves the playlist, cancels the cache check, unbinds and unregisters, so connections and
 * receivers exist only between those two calls. Taps, buttons and menu entries become intents to
 * AudioService, AudioCacheService or SetRingtoneService. Track info is fetched by async tasks and
 * shown through the managed dialogs DIALOG_GETTING_TRACK_INFO_FOR_URL and then DIALOG_TRACK_INFO.
 */
package uk.dralarix.creflodollar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks. refreshList
 * passes this activity to PlaylistAdapter for track taps and for building per-track context menus.
 */
public class Radio266679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
	// Integer constants

	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. Any other id falls through to
	 * super.onCreateDialog, so these must not clash with ids the base class handles.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO_FOR_URL = 3;
	/**
	 * The values 1, 2 and 3 equal CONTEXT_MENU_GROUP_RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND.
	 * checkPermissionThenSet passes the menu group as the permission request code, and
	 * onRequestPermissionsResult matches it against these constants, so each pair must stay equal.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult picks the pending action up again when it sees this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Menu group ids. Each context item stores its track index as the item id, so
	 * onContextItemSelected reads the track from getItemId and the action from getGroupId.
	 * onCreateTrackMenu adds items for groups 1, 2, 3, 4 and 6.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_NOW_PLAYING = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;


	// Static variables

	private static AndromoActivity.ActivityHelper featureChecker;
	private static boolean enabled;

	/**
	 * Runs once when the class loads. featureChecker is shared by every instance and is consulted
	 * in isAdsEnabled.
	 */
	static
	{
		enabled = true;
		featureChecker = new AndromoActivity.ActivityHelper();
	}


	// Variables

	private Playlist playlist;
	/**
	 * Station key passed to AppInfo.getDisplayName when share text falls back to the station's
	 * display name.
	 */
	int stationId = -1;

	private CacheController cacheController;
	/**
	 * Together with pendingTrackIndex, this carries a ringtone, notification or alarm request
	 * across the write-settings screen, the rationale dialog and the runtime permission prompt. A
	 * value of -1 means nothing is pending, and every outcome resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * Last text given to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a Stopped state blanks the title.
	 */
	private String statusText;
	private int backgroundColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set before bindService,
	 * so a second onStart cannot bind again while a connection is still pending. onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	// Preferences
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Broadcast receiver variables
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// UI update variables
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * Set up in onCreate before any playlist is applied; refreshList, playTrack and the receivers
	 * read its adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// UI settings
	private boolean playlistExpandable;
	/**
	 * Records a spinner start asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean spinnerRunning;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
	 */
	private boolean refreshNeeded;

	// Other variables
	private CacheSyncTask cacheTask;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Explicit track index from the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * cleared as soon as either refreshList or onServiceConnected acts on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Plain autoplay request for track 0. It is true only for a fresh launch that did not come
	 * from a notification.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retaining state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retaining;

	// Showing track info
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and restored with
	 * a post after the description text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value after recreation means a lookup was
	 * in progress, which onCreate treats as showing track info.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. It is cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * This holds the URL whose live info lookup last failed, so isNewUrl skips looking it up
	 * again. It is volatile so writes are visible across threads.
	 */
	volatile String lastBadUrl;

	/**
	 * Connection to AudioService. Once connected it refreshes the controls, hands the service this
	 * playlist or adopts the service's copy, and then runs any autoplay still pending.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder carries a reference to the service; later code checks audioService for
			// null, allowing for the reference giving none.
			audioService = (AudioService) ((LocalBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			refreshPlayback();

			// A paused service on this playlist restarts the blinking time text, because blinking
			// state does not survive the activity being stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this playlist. When the service already holds an
				// equivalent playlist, its instance is adopted and pushed into the adapter, so the
				// list and the service share one current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit AutoPlayTrack index wins over the plain autoplay request. Both are
				// cleared afterwards so refreshList does not start playback a second time. As in
				// refreshList, autoplay never interrupts playback.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Autoplay may start playback only when the service is stopped, or paused on some
				// other playlist. For example, paused on this playlist makes mayAutoPlay false, so
				// neither the explicit index nor track 0 is played, yet both requests are still
				// cleared.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						if (mayAutoPlay)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. It switches the service to the shared cache file, may start
	 * a merge of this activity's cache file, and then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			AudioCacheService service = audioCacheService;
			// Switches the service to the shared cache file. A map loaded under another non-empty
			// filename is registered and queued for saving before the switch. A map with no
			// filename switches with true, and no map at all switches with false.
			String allFilename = "audio_cache.dat";
			if (allFilename.length() > 0)
			{
				if (service.currentMap != null)
				{
					if (!allFilename.equals(service.currentFilename))
					{
						if (service.currentFilename != null && service.currentFilename.length() > 0)
						{
							AudioCacheService.registerCache(service.currentFilename, service.currentMap);
							service.queueSave(service.currentFilename);

							service.switchCache(allFilename, false);
						}
						else
						{
							service.switchCache(allFilename, true);
						}
					}
				}
				else
				{
					service.switchCache(allFilename, false);
				}
			}

			service = audioCacheService;
			// This activity's own cache file is merged in through AudioCacheLoader with
			// MERGE_AND_DELETE. The merge is skipped when AudioCacheService's preferences hold a
			// notfound_ flag for the name, or when the service already has this file loaded.
			String filename = "Radio266679_cache.dat";
			if (filename.length() > 0)
			{
				boolean notFound = false;
				if (filename.length() > 0)
				{
					SharedPreferences prefs = service.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
					if (prefs != null)
					{
						notFound = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
					}
				}
				if (!notFound)
				{
					if (!filename.equals(service.currentFilename))
					{
						Intent loadIntent = new Intent(service, AudioCacheLoader.class);
						loadIntent.putExtra("uk.dralarix.creflodollar.extra.FILENAME", filename);
						loadIntent.putExtra("uk.dralarix.creflodollar.extra.MERGE_AND_DELETE", true);
						service.startService(loadIntent);
					}
				}
			}

			// The cache entries are checked against the files now that the service is here.
			if (cacheTask != null)
			{
				// Only one sync runs at a time. A reconnect cancels the earlier task before a new
				// one is started.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio266679.this;
			cacheTask.execute();
		}


		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Dropping cacheController on disconnect keeps a stale controller from being used
			// after the service is gone.
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	// Makes the time text blink while playback is paused
	private DelayedTask blinkTimer = new DelayedTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows or hides timeView according to blinkVisible and then flips the flag.
			// startBlinking posts this runnable through the timer's handler.
			if (timeView != null)
			{
				if (blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service for the position, and reposts itself one second later only while
			// playing, so the loop ends by itself after a pause or stop. A position of -1 displays
			// as 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					// Returning here keeps the timeView-only branch below from running and posting
					// a second updater.
					return;
				}

				int pos = audioService.getPosition();
				if (pos != -1)
				{
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's state cannot change these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("uk.dralarix.creflodollar.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("uk.dralarix.creflodollar.extra.STATE");
				intent.getIntExtra("uk.dralarix.creflodollar.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must send an
				// exact PlayerState constant name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause shows at once
						// while the stream is still opening.
						updatePlayPauseButtons(true);

						// Don't flash during Preparing
						stopBlinking();

						// Reset the seekbar to zero so the user doesn't see seek position for prev on Preparing
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlayback();
						updatePlayPauseButtons(true);

						// Don't flash during Playing
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						// Flash during Paused
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);

						// Don't flash during Stopped
						stopBlinking();

						// On Stopped the title is blanked only when it does not already read the
						// no_track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
				}

				// This takes care of updating info text for track at this position
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if ("uk.dralarix.creflodollar.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int pos = intent.getIntExtra("uk.dralarix.creflodollar.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						int pos = intent.getIntExtra("uk.dralarix.creflodollar.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				}
				else
				{
					if ("uk.dralarix.creflodollar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String text = intent.getStringExtra("uk.dralarix.creflodollar.extra.NOW_PLAYING_TEXT");
						// An empty now-playing text shows no_track. Non-empty text arriving while
						// the service is stopped is blanked, unless the title already reads
						// no_track.
						if (text == null || text.length() == 0)
						{
							text = getString(R.string.no_track);
						}
						else
						{
							if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
							{
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									text = "";
								}
							}
						}
						setTitleText(text);
					}
					else
					{
						if (!"uk.dralarix.creflodollar.broadcast.TRACK_CHANGED".equals(action))
						{
							if ("uk.dralarix.creflodollar.broadcast.ERROR".equals(action))
							{
								String errorText = intent.getStringExtra("uk.dralarix.creflodollar.extra.ERROR_MESSAGE");
								if (errorText != null)
								{
									setTitleText(errorText);
								}
							}
						}
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"uk.dralarix.creflodollar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"uk.dralarix.creflodollar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by Radio266679_PlaylistManager. LOADED and EXPANDED replace the
	 * playlist, NOT_LOADED starts an expand, and an ERROR_EXPANDING status stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusName;

			if ("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isCurrentPlaylist = true;
				// Must be worked out before playlist is replaced, because afterwards the
				// comparison would be against the new playlist. A bound service holding no
				// playlist counts as current.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					isCurrentPlaylist = false;
				}

				// The saved modes are read first and written onto the loaded playlist, so the
				// user's shuffle and repeat choices override whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio266679_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					// Order matters: the service receives the new playlist with its position kept,
					// the list is redrawn, and then the playlist is saved back through the
					// manager.
					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayback();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else
			{
				if ("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No saved playlist, or one too old, falls through to a full expand, which
					// saves its own result.
					expandPlaylist();
				}
				else
				{
					if ("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						boolean isCurrentPlaylist = true;
						if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
						{
							isCurrentPlaylist = false;
						}

						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.PlayMode playMode = getPlaylistMode();

						Playlist loadedPlaylist = Radio266679_PlaylistManager.getCurrentPlaylist();
						if (loadedPlaylist != null)
						{
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.playMode = playMode;

							syncPlaylistWithService(playlist);

							refreshList();

							if (isCurrentPlaylist)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// The spinner stops on EXPANDED even when the manager returned no
						// playlist.
						stopRefreshSpinner();
					}
					else
					{
						if (!"uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
							if ("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.ERROR".equals(action))
							{
								statusName = intent.getStringExtra("uk.dralarix.creflodollar.PlaylistManager.extra.STATUS");
								if (statusName != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf(statusName);

									switch (status)
									{
										case ERROR_EXPANDING:
											stopRefreshSpinner();
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}

	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getCategoryName()
	{
		return "Radio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Radio266679_activity_title);
	}

	/**
	 * Ads follow featureChecker's answer for the none key.
	 */
	@Override
	protected final boolean isAdsEnabled()
	{
		return featureChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final void onColorsChanged(int backgroundColor, int headingTextColor)
	{
		// A background of -1 leaves the controls strip unchanged. The heading colour goes to
		// applyThemeColors, where -1 means the colour is taken from the toolbar theme.
		if (backgroundColor != -1)
		{
			this.backgroundColor = backgroundColor;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.backgroundColor);

			}
		}
		applyThemeColors(headingTextColor);
	}

	@Override
	public final void loadAdLayout()
	{
		super.loadAdLayout();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes from the adapter are ignored. Valid taps play the track and log a Play
		// analytics event.
		if (index >= 0)
		{
			playTrack(index);

			getEventName();
			getString(R.string.Radio266679_activity_title);
			AnalyticsTracker.trackEvent("Radio", "Play", "Radio266679");
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// The track index becomes the item id, which is how onContextItemSelected
					// finds the track again.
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only where hasPhoneService reports telephony; notification
				// and alarm entries depend on their flags alone.
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An item id of -1 carries no track, so it goes to the superclass. Every recognised group
		// returns true, even when its action was skipped.
		if (index != -1)
		{
			boolean changed = false;
			Intent shareIntent = null;
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// Setting a sound first needs WRITE_SETTINGS. When that is already
						// allowed, the flow goes straight to the storage permission check;
						// otherwise it asks for the settings screen and resumes in
						// onActivityResult.
						if (canWriteSettings())
						{
							checkPermissionThenSet(CONTEXT_MENU_GROUP_RINGTONE, index);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkPermissionThenSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkPermissionThenSet(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String trackText = describeTrack(audioItem);
								if (trackText.length() == 0)
								{
									trackText = getString(R.string.listening_to, AppInfo.getDisplayName(this, stationId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(Radio266679.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio266679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_FOR_URL);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							// Two distinct request codes come from RequestCodes.next, one for the
							// play PendingIntent and one for the load PendingIntent, so neither
							// replaces the other. The play intent fires after the download and
							// starts this track, reloading the playlist through the included LOAD
							// intent.
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("uk.dralarix.creflodollar.audio.action.PLAY", null, Radio266679.this, AudioService.class);
							playIntent.putExtra("uk.dralarix.creflodollar.extra.TRACK_INDEX", index);
							playIntent.putExtra("uk.dralarix.creflodollar.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("uk.dralarix.creflodollar.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							playIntent.putExtra("uk.dralarix.creflodollar.extra.PLAYLIST_MANAGER_PREFIX", Radio266679_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("uk.dralarix.creflodollar.extra.TITLE", title);
							}

							Intent loadIntent = Radio266679_PlaylistManager.createLoadIntent(Radio266679.this, "Radio266679_playlist.json");
							playIntent.putExtra("uk.dralarix.creflodollar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio266679.this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(Radio266679.this, requestCode, playIntent, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// download and autoplay data is sent as a DOWNLOAD intent, which
								// also starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("uk.dralarix.creflodollar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", true);
									downloadIntent.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Radio266679_activity_title);
								AnalyticsTracker.trackEvent("Radio", "Play", "Radio266679");
							}
							else
							{
								Toast.makeText(Radio266679.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("uk.dralarix.creflodollar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("uk.dralarix.creflodollar.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
							{
								audioCacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CANCEL_CACHE:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							AudioCacheService cacheService = audioCacheService;
							String uri = audioItem.uri;

							if (cacheService.currentMap != null && uri != null && uri.length() > 0)
							{
								CacheItem.Status selectedState = cacheService.currentMap.getState(uri);

								// Only QUEUED or DOWNLOADING entries can be cancelled. The CANCEL
								// intent to FileDownloader names the uri, a timestamp and the
								// service's current cache filename.
								if (selectedState == CacheItem.Status.QUEUED || selectedState == CacheItem.Status.DOWNLOADING)
								{
									Intent cancelIntent = new Intent("uk.dralarix.creflodollar.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", uri);
									cancelIntent.putExtra("uk.dralarix.creflodollar.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("uk.dralarix.creflodollar.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_NOW_PLAYING:
					playTrack(index);

					getEventName();
					getString(R.string.Radio266679_activity_title);
					AnalyticsTracker.trackEvent("Radio", "Play", "Radio266679");
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track; any other row does nothing.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
					if (audioService != null && playlist != null)
					{
						// For the current track the player is released before its cached file is
						// deleted. Other rows are deleted only when the cache service is bound.
						// Either way the list is redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.releasePlayer();
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(playlist.getLocation(index));
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.deleteCached(playlist.getLocation(index));
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// Without a bound cache service the delete goes out as a DELETE
							// intent; with one it is a direct call.
							if (audioCacheService == null)
							{
								Intent removeIntent = new Intent("uk.dralarix.creflodollar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", audioItem.uri);
								startService(removeIntent);
							}
							else
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play hands the service this playlist and starts at the playlist's current index, or at 0
		// when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.creflodollar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.creflodollar.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getString(R.string.Radio266679_activity_title);
				AnalyticsTracker.trackEvent("Radio", "Play", "Radio266679");
			}
		}
		else
		{
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			{
				if (id == R.id.stop)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (id == R.id.prev)
					{
						// While the service plays this playlist, previous and next go to the
						// service. Otherwise only the local playlist's current index moves and the
						// list is redrawn, without starting playback.
						if (isPlayingThisPlaylist())
						{
							Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(intent);
						}
						else
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(Radio266679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						if (id == R.id.next)
						{
							if (isPlayingThisPlaylist())
							{
								Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(intent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(Radio266679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.indicator_shuffle)
							{
								// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below
								// cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step
								// shows a toast and is stored in preferences.
								if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
								{
									setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								}
								else
								{
									setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							}
							else
							{
								if (id == R.id.indicator_repeat)
								{
									Playlist.RepeatMode repeatMode = getRepeatMode();

									switch (repeatMode)
									{
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built once here and refilled in onPrepareDialog on every show.
		// removeDialog discards one, so the next showDialog rebuilds it.
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear trackInfoShowing, which onPrepareDialog and
							// onSaveInstanceState check.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_FOR_URL:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so no stale result can open the info dialog later.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_FOR_URL);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		AudioItem item;
		String text;
		TextView textView;
		View headingView;
		View lineView;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills the info view only while trackInfoShowing is set. Each optional field
				// shows its heading, divider and text together, or hides all three when the value
				// is null or empty.
				if (!trackInfoShowing || trackInfoView == null)
				{
					break;
				}
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text = trackInfoTitle;
					}
					else
					{
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}

				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would have no content height to scroll
							// within.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				break;
			case DIALOG_GETTING_TRACK_INFO_FOR_URL:
				item = pendingItem;
				// Without a pending item, the toast and the dialog removal are posted to run after
				// this prepare call has returned.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								showToast(getString(R.string.no_current_track));
								removeDialog(DIALOG_GETTING_TRACK_INFO_FOR_URL);
							}
						});
					}
					break;
				}
				final AudioItem requestedItem = item;
				// Live items get station info from UrlInfoTask. A URL whose lookup failed is
				// stored in lastBadUrl, and a repeat request for it skips the network and shows
				// the item with empty info.
				if (requestedItem.type.isLive())
				{
					if (isNewUrl(requestedItem.uri))
					{
						pendingItem = requestedItem;

						UrlInfoTask.Callback urlCallback = new UrlInfoTask.Callback()
						{
							@Override
							public void onInfoReceived(ShoutcastInfo info)
							{
								showTrackInfo(requestedItem, info);
							}

							@Override
							public void onError(String url)
							{
								lastBadUrl = url;
								showTrackInfo(requestedItem, ShoutcastInfo.empty());
							}
						};
						UrlInfoTask urlTask = new UrlInfoTask(urlCallback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {requestedItem.uri});
					}
					else
					{
						showTrackInfo(requestedItem, ShoutcastInfo.empty());
					}
					break;
				}
				pendingItem = requestedItem;

				TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
				{
					@Override
					public void onTrackInfo(String title, String album, String artist, String year)
					{
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_FOR_URL);
						// A missing tag title falls back to the item's title. The remaining fields
						// come straight from the tags, and the description comes from the item.
						trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = requestedItem.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);
					}

					@Override
					public void onError()
					{
						showTrackInfo(requestedItem, null);
					}
				};

				if (requestedItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String assetFilename = requestedItem.uri;
						String folder = playlist.folder;
						// Asset path example: folder radio and uri a.mp3 give radio/a.mp3; a null
						// or empty folder gives a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;

						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// A failed openFd clears the lookup state and still shows the dialog, with
						// the item's own details only.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(requestedItem, null);
								}
							});
						}
					}
				}
				else
				{
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {requestedItem.uri});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Radio266679_activity_title);
		// The controls stub is replaced by radio_controls. With View.NO_ID the inflated root keeps
		// the id from that layout instead of taking the stub's id.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean savedTrackInfoShowing = false;
		if (savedInstanceState != null)
		{
			// A pending lookup restored from state counts as showing track info, which later makes
			// the playlist load use a zero max age.
			savedTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = savedTrackInfoShowing;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				savedTrackInfoShowing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			spinnerRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher gives true, while a launch from a notification
		// or any recreation gives false. The flag is consumed in refreshList or
		// onServiceConnected.
		autoPlayPending = (savedInstanceState == null) && !isFromNotification;

		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives by broadcast. The spinner is started only for an expand.
		if (Radio266679_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			if (Radio266679_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day is the max age passed to the playlist manager for the saved
				// playlist. While track info is shown or being fetched, 0 is passed instead.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (trackInfoShowing || savedTrackInfoShowing)
				{
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built directly from the resource arrays.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Radio266679/radio_playlist_43";
				builder.state = Playlist.Builder.State.BUILDING;
				Resources resources = getResources();
				String[] assetFiles = resources.getStringArray(R.array.Radio266679_track_files);
				String[] assetTitles = resources.getStringArray(R.array.Radio266679_track_titles);
				String[] assetDescriptions = resources.getStringArray(R.array.Radio266679_track_descriptions);
				String[] assetTypes = resources.getStringArray(R.array.Radio266679_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.BUILDING;
				buildItems:
				{
					// Items are built only when all four arrays exist and have equal lengths. For
					// example, five files with four titles leave items null, while the builder
					// still ends in state DONE.
					if (assetFiles != null && assetTitles != null && assetDescriptions != null && assetTypes != null
						&& assetFiles.length == assetTitles.length && assetFiles.length == assetDescriptions.length
						&& assetFiles.length == assetTypes.length)
					{
						builder.items = new ArrayList<>(assetFiles.length);
						int length = assetFiles.length;
						for (int i = 0; i < length; i++)
						{
							if (builder.state == Playlist.Builder.State.CANCELLED)
							{
								break buildItems;
							}
							// valueOf throws for a type name that is not an AudioItem.Type
							// constant.
							AudioItem.Type type = AudioItem.Type.valueOf(assetTypes[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = assetFiles[i];
							itemBuilder.title = assetTitles[i];
							itemBuilder.description = assetDescriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.DONE;
				}
				builder.source = Playlist.Source.AUTOMATIC;
				builder.playMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists re-check the manager on restart. EXPANDED starts a fresh
		// expand, and SAVED reloads with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio266679_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here are the ones onCreate reads back. The dialog's scroll offset is
		// taken live from its scroll view, but only while the dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", spinnerRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon. When sharing is off it is
		// removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set. A spinner request made before
		// this point is started now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (spinnerRunning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * The play mode stored by setPlayMode; without one, the playlist's or the service's.
	 */
	private Playlist.PlayMode getPlaylistMode()
	{
		String modeName = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored name is not a PlayMode constant. A missing key falls back
		// to the playlist, then the service, then SEQUENTIAL.
		Playlist.PlayMode playMode = modeName != null ? Playlist.PlayMode.valueOf(modeName) : null;

		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.playMode;
			}
			else
			{
				if (audioService != null)
				{
					playMode = audioService.getPlayMode();
				}
				else
				{
					playMode = Playlist.PlayMode.SEQUENTIAL;
				}
			}
		}
		return playMode;
	}

	/**
	 * The repeat mode stored by setRepeatMode; OFF without one.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void setPlayMode(Playlist.PlayMode mode, String message)
	{
		// Both the local playlist and the service's playlist get the mode, which covers the case
		// where they are different instances. commit then writes the choice synchronously for
		// getPlaylistMode to read.
		if (playlist != null)
		{
			playlist.playMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor preferenceEditor = prefs.edit();

			if (preferenceEditor != null)
			{
				preferenceEditor.putString("PLAYLIST_MODE", mode.name());
				preferenceEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlayMode, except that the service takes the mode through its own
	 * setRepeatMode call rather than through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor preferenceEditor = prefs.edit();

			if (preferenceEditor != null)
			{
				preferenceEditor.putString("REPEAT_MODE", repeatMode.name());
				preferenceEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created lazily and reused, so quick successive messages replace its
			// text instead of queueing separate toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String trackText = "";
				// With a track in the service, the text is listening_to with the now-playing text,
				// plus the uri for remote items. Otherwise describeTrack of the playlist's current
				// item is used, and an empty result falls back to the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0)
					{
						if (!nowPlayingText.equals(getString(R.string.no_track)))
						{
							trackText = getString(R.string.listening_to, nowPlayingText);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (trackText.length() > 0)
							{
								trackText = trackText + " ";
							}
							trackText = trackText + currentItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							trackText = describeTrack(playlist.getCurrentItem());
						}
					}
				}

				if (trackText.length() == 0)
				{
					trackText = getString(R.string.listening_to, AppInfo.getDisplayName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so the call also falls through to the
				// superclass.
				setPlayMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// once the expanded playlist arrives.
				savePosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Radio266679_activity_title);
				AnalyticsTracker.trackEvent("Radio", "Refresh", "Radio266679");
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested guards against binding again while a connection is still pending. Each
		// receiver is registered only when its field is null; onStop unregisters it and nulls the
		// field again.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent startIntent = new Intent("uk.dralarix.creflodollar.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("uk.dralarix.creflodollar.extra.PLAYER_TYPE", 3);
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.creflodollar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.creflodollar.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.creflodollar.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.creflodollar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.creflodollar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.creflodollar.Radio266679.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current state at once from a service that is still bound, without waiting for
		// a broadcast.
		refreshPlayback();
	}


	private boolean isPlayingThisPlaylist()
	{
		// Compares by Playlist.isSameAs, not by identity, so an equivalent reloaded playlist still
		// counts as playing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

	}

	private void refreshPlayback()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is set only when titleView is null, which happens after onStop or
				// playTrack have cleared it, so a now-playing text set by broadcast is not
				// overwritten here.
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTimeText(timeText);

				// This is to make sure we still update the time if we're already playing
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTitleText(String newText)
	{
		statusText = newText;
		// Views are looked up lazily and cached. Fields nulled in onStop are found again on the
		// next call.
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(newText);
		}
	}

	private void setTimeText(String newText)
	{
		if (timeView == null)
		{
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(newText);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			DelayedTask timer = blinkTimer;
			// The running flag keeps a second start from posting a second chain of blink
			// callbacks.
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.runnable, timer.delay);
				timer.running = true;
			}
		}
	}

	private void stopBlinking()
	{
		// Stopping needs timeView, because it also forces the time text visible in case a blink
		// left it hidden.
		if (blinkTimer != null && timeView != null)
		{
			DelayedTask timer = blinkTimer;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Play is hidden and pause shown only when playing is true and the service holds this
		// playlist. Example: playing=true on another playlist leaves play visible and pause gone.
		boolean thisPlaylistIsPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisPlaylistIsPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisPlaylistIsPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int color)
	{
		// A value of -1 means the colour comes from the toolbar theme's foreground; a theme id of
		// 0 leaves toolbarColor as it was. The play, pause and stop icons and both texts are
		// tinted with toolbarColor.
		if (color == -1)
		{
			int themeResId = UiUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = UiUtils.getForegroundColor(UiUtils.getThemedContext(this, themeResId));
				toolbarColor = color;
			}
		}
		else
		{
			toolbarColor = color;
		}
		toolbarTextColor = toolbarColor;
		int themeResId = UiUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarTextColor = UiUtils.getSecondaryColor(UiUtils.getThemedContext(this, themeResId), toolbarColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(toolbarColor);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(toolbarColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String describeTrack(AudioItem track)
	{
		String description = "";

		if (track != null)
		{
			String title = track.title;
			// Example: title A, artist B, year C and no album give A (B, C). Adding album D gives
			// A (D, B, C). A remote item then gets a space and its uri appended. With no title the
			// text is the uri, or empty when there is none.
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
				boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean haveYear = (year != null && year.length() > 0) ? true : false;
				if (haveAlbum || haveArtist || haveYear)
				{
					description = title + " (";
					if (haveAlbum)
					{
						description = description + album;
						if (haveArtist)
						{
							description = description + ", " + artist;
						}
						if (haveYear)
						{
							description = description + ", " + year;
						}
					}
					else
					{
						if (haveArtist)
						{
							description = description + artist;
							if (haveYear)
							{
								description = description + ", " + year;
							}
						}
						else
						{
							if (haveYear)
							{
								description = description + year;
							}
						}
					}
					description = description + ")";
				}
				else
				{
					description = title;
				}

				if (track.isRemote())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + track.uri;
				}
			}
			else
			{
				String url = track.uri;
				if (url == null || url.length() <= 0)
				{
					description = "";
				}
				else
				{
					description = track.uri;
				}
			}
		}

		// The result always passes through the listening_to format string, including when
		// description is empty.
		return getString(R.string.listening_to, description);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Task state is cleared at once, but the dialog swap is posted to the handler so it runs
		// on the thread the handler was created on, whichever thread called this.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_FOR_URL);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// Info is compared by reference against ShoutcastInfo.empty(). Real info appends the song
		// title after a blank line and builds the station text: status online when status is
		// non-zero, then current and unique listeners, peak, max and bitrate, one per line.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewUrl(String url)
	{
		// A null URL is never new, and only the single most recent failed URL is remembered.
		return url != null && !url.equals(lastBadUrl);
	}

	private boolean cachedFileExists(String filename)
	{
		// False without a bound cache service or a non-empty filename; otherwise the file is
		// checked at the path the service reports.
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Hands the new playlist to the audio service, keeping the current track position where possible
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				Playlist current = playlist;
				boolean same = true;
				// Unless this playlist is the service's own instance, the two are compared field
				// by field with EqualityUtil; a null local playlist counts as different.
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!EqualityUtil.areEqual(servicePlaylist.name, current.name) || !EqualityUtil.areEqual(servicePlaylist.playlistId, current.playlistId)
							|| !EqualityUtil.areEqual(servicePlaylist.source, current.source) || !EqualityUtil.areEqual(servicePlaylist.folder, current.folder)
							|| !EqualityUtil.areEqual(servicePlaylist.playMode, current.playMode) || !EqualityUtil.areEqual(servicePlaylist.created, current.created)
							|| !EqualityUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtil.areEqual(servicePlaylist.activityClassName, current.activityClassName)
							|| !EqualityUtil.areEqual(servicePlaylist.items, current.items) || !EqualityUtil.areEqual(servicePlaylist.filename, current.filename))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					// A differing service playlist is replaced only if it is isSameAs the new one.
					// Otherwise this method returns before setPlaylist, and the service keeps
					// playing its own playlist.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					findPosition:
					{
						// The service's index is kept if it still points at the service's current
						// item. Otherwise the new playlist is searched by equals, then by uri
						// ignoring case. Example: a playing uri found at index 3 sets the new
						// playlist's current index to 3.
						if (position == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								position = -1;
								if (newPlaylist.items != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (currentItem.equals(newPlaylist.items.get(i)))
										{
											position = i;
											break;
										}
									}
								}
								if (position == -1)
								{
									String currentUri = currentItem.uri;
									if (newPlaylist.items != null && currentUri != null)
									{
										int size = newPlaylist.items.size();
										for (int i = 0; i < size; i++)
										{
											if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
											{
												position = i;
												break findPosition;
											}
										}
										position = -1;
									}
									else
									{
										position = -1;
									}
								}
							}
							else
							{
								position = -1;
							}
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes over the service's player state before it is handed to
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static String getEventName()
	{
		// Always yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll position and track state are written whenever the activity leaves the foreground.
		savePosition();
		retaining = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio266679_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for onServiceConnected is let go as well.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are cleared so later updates look them up again; refreshPlayback relies on a
		// null titleView to reset the title.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				// The grant applies to the track in pendingTrackIndex. Both pending fields are
				// reset afterwards, whether or not the permission was granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen, the flow continues to the storage permission step only if
		// writing is now allowed and a request is still pending; otherwise the pending fields are
		// cleared.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("uk.dralarix.creflodollar.Radio266679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266679_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Radio266679/radio_playlist_43";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		// An empty shell playlist carrying name, modes and activity class is registered as current
		// before the EXPAND intent. The manager fills it from the four resource ids, saves it, and
		// answers with PLAYLIST_EXPANDED.
		Radio266679_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266679_track_files);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266679_track_titles);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266679_track_descriptions);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266679_track_types);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.FILENAME", "Radio266679_playlist.json");
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("uk.dralarix.creflodollar.Radio266679.PlaylistManager.action.LOAD", null, this, Radio266679_PlaylistManager.class);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.FILENAME", "Radio266679_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver
		// turns into an expand.
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("uk.dralarix.creflodollar.Radio266679.PlaylistManager.action.SAVE", null, this, Radio266679_PlaylistManager.class);
		intent.putExtra("uk.dralarix.creflodollar.PlaylistManager.extra.FILENAME", "Radio266679_playlist.json");
		// The playlist must be registered with the manager before the SAVE intent, because the
		// service saves the current playlist rather than data carried in the intent.
		Radio266679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// A value of -1 means no row is completely visible, which is stored as 0. These values
			// go to the activity's own preferences, separate from the getPrefs file used for
			// modes.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}

			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top of the list when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE under one named file shared by every activity that
		// opens the same name.
		return getSharedPreferences("uk.dralarix.creflodollar.AudioActivity", MODE_PRIVATE);
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and only has its playlist swapped later, which keeps the
		// list's listeners.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Autoplay runs here only when the service is already bound; otherwise onServiceConnected
		// handles it. An explicit index wins over the plain request, and both are cleared once
		// used.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private String soundTypeName(int type)
	{
		int nameId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// none.
		return (telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android M there is no runtime write-settings check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(Radio266679.this);
		}
		return canWriteSettings;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void checkPermissionThenSet(int requestCode, int trackIndex)
	{
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult can
		// finish it. With permission already granted, the sound is set at once and the pending
		// fields are reset.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Radio266679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio266679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses pendingRequestCode, which equals the menu group, so
								// onRequestPermissionsResult matches it against the REQUEST_CODE_*
								// constants.
								ActivityCompat.requestPermissions(Radio266679.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio266679.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

			}
		}
		else
		{
			switch (requestCode)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				// OK opens the system write-settings page for this package and resumes in
				// onActivityResult. Cancel, a dismiss or any other button clears the pending
				// request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		AlertDialog dialog = new AlertDialog.Builder(Radio266679.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	private void startRefreshSpinner()
	{
		// Without the menu item the request is only remembered. Example: a call during onCreate
		// sets spinnerRunning, and onCreateOptionsMenu later expands the item and clears the flag.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			spinnerRunning = false;
		}
		else
		{
			spinnerRunning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		spinnerRunning = false;
	}

	private void setAsSound(int trackIndex, final int type)
	{
		// Checks run in order: mounted storage, a playlist, a valid item, not live, and phone
		// service for the ringtone type. Each failure shows its own toast; only a full pass starts
		// SetRingtoneService.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(Radio266679.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(Radio266679.this, SetRingtoneService.class);
							intent.putExtra("uk.dralarix.creflodollar.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("uk.dralarix.creflodollar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("uk.dralarix.creflodollar.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(Radio266679.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Radio266679.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio266679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio266679.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The current index is set before the item is looked up. If there is no adapter or no
			// item at that index, nothing is sent to the service.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setCachingEnabled(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.creflodollar.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView lets refreshPlayback write the new now-playing text. When the
				// service is not bound yet, the same PLAY intent is used to bind, and
				// onServiceConnected refreshes the controls.
				titleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayback();
				}
			}
		}
	}

	/**
	 * Checks each playlist item's cache entry against the files on disk, and against the service's
	 * playback, in the background. It returns whether any entry changed, so onPostExecute redraws
	 * the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio266679 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only external storage still counts as available, because existing files
				// only need to be read. Automatic downloads of queued items happen only on Wi-Fi.
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState) ? true : false;

				boolean canAutoDownload = ConnectivityUtil.isWifiConnected();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not on this playlist, an empty item stands in, and
					// isCurrentPlaylist keeps every entry from being marked as playing.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean mightBeCurrent = false;
							if (currentItem != null && item.uri != null && currentItem.uri != null)
							{
								mightBeCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}

							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem itemCacheStatus = activity.audioCacheService.getItem(uri);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unavailable, is marked not downloaded. A DOWNLOADED
								// status without the flag either gains the flag when the file
								// exists, or is reset to NONE.
								if (itemCacheStatus.downloaded)
								{
									if (!(externalStorageAvailable && activity.cachedFileExists(itemCacheStatus.filename)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									if (itemCacheStatus.state == CacheItem.Status.DOWNLOADED)
									{
										if (externalStorageAvailable && activity.cachedFileExists(itemCacheStatus.filename))
										{
											activity.audioCacheService.setItemDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
								CacheItem.Status cacheState = itemCacheStatus.state;

								// Queued downloadable non-live items are handed to the download
								// queue while on Wi-Fi. A PLAYING or STREAMING status left on a
								// track that is not the current one is reset to STOPPED.
								if (canAutoDownload && cacheState == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else
								{
									if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
									{
										if (!isCurrentPlaylist || !mightBeCurrent)
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's entry takes the service's live state: STREAMING
							// or PLAYING while playing, PAUSED while paused, and no change while
							// stopped.
							if (isCurrentPlaylist && mightBeCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded-file checks run; no
					// playback statuses are touched.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem itemCacheStatus = activity.audioCacheService.getItem(uri);
								if (itemCacheStatus.downloaded)
								{
									if (!(externalStorageAvailable && activity.cachedFileExists(itemCacheStatus.filename)))
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									if (itemCacheStatus.state == CacheItem.Status.DOWNLOADED)
									{
										if (externalStorageAvailable && activity.cachedFileExists(itemCacheStatus.filename))
										{
											activity.audioCacheService.setItemDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}

							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task does not redraw, since its activity may have been stopped.
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

}
