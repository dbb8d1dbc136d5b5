package uk.dralarix.creflodollar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This service plays the current item of its playlist with a MediaPlayer. Screens bind to it to
 * read its state and start it with the play, pause, stop, previous and next actions; it answers
 * with local broadcasts. While a track plays it runs in the foreground, so playback goes on
 * when the screen is left.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_START = "uk.dralarix.creflodollar.audio.action.START";
	static final String ACTION_PLAY = "uk.dralarix.creflodollar.audio.action.PLAY";
	static final String ACTION_PAUSE = "uk.dralarix.creflodollar.audio.action.PAUSE";
	static final String ACTION_STOP = "uk.dralarix.creflodollar.audio.action.STOP";
	static final String ACTION_PREVIOUS = "uk.dralarix.creflodollar.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "uk.dralarix.creflodollar.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "uk.dralarix.creflodollar.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.creflodollar.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "uk.dralarix.creflodollar.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.creflodollar.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "uk.dralarix.creflodollar.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "uk.dralarix.creflodollar.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "uk.dralarix.creflodollar.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "uk.dralarix.creflodollar.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "uk.dralarix.creflodollar.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "uk.dralarix.creflodollar.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.creflodollar.extra.ERROR_MESSAGE";

	private static final int NOTIFICATION_ID = 266679;
	private static final String CHANNEL_ID = "uk.dralarix.creflodollar.audio";

	/**
	 * The playlist belongs to the class, not to one instance: the playlist manager hands a loaded
	 * playlist over whether or not the service runs.
	 */
	private static volatile Playlist playlist;

	int playerType;

	private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
	private final Handler handler = new Handler();
	private MediaPlayer player;
	/**
	 * The item in the player; it stays after a stop so play starts it again.
	 */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	private boolean cachingEnabled;

	/**
	 * Reports the position every second while playing.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (player != null && state == PlayerState.Playing)
			{
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
				send(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * A list handed over while a track is in the player takes that track, when it holds it (the
	 * same item, or the same address), as its current one, so the station that plays stays current.
	 */
	public static void setPlaylist(Playlist newPlaylist)
	{
		Playlist current = playlist;
		if (newPlaylist != null && current != null && current != newPlaylist && current.playerState != PlayerState.Stopped)
		{
			AudioItem item = current.getCurrentItem();
			int index = newPlaylist.items.indexOf(item);
			for (int i = 0; index == -1 && i < newPlaylist.size(); i++)
			{
				if (AudioItem.isSameItem(item, newPlaylist.getItem(i)))
				{
					index = i;
				}
			}
			if (item != null && index != -1)
			{
				newPlaylist.setCurrentIndex(index);
				newPlaylist.playerState = current.playerState;
			}
		}
		playlist = newPlaylist;
	}

	/**
	 * A stopped service lets go of the playlist that was just expanded, so the screen hands over
	 * the new list; a playing one keeps its list until the screen brings it in step.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		Playlist current = playlist;
		if (current != null && current.isSameAs(expanded) && current.playerState == PlayerState.Stopped)
		{
			playlist = null;
		}
	}

	/**
	 * The notification channel is made once, before the first notification needs it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (intent != null)
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		if (state == PlayerState.Stopped)
		{
			stopSelf();
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			releasePlayer();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playItem(playlist.previous());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				playItem(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// Nothing plays after START alone, and a stopped service needs no start of its own.
		if (state == PlayerState.Stopped)
		{
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the player holds a track it reads from the network.
	 */
	public boolean isStreaming()
	{
		return player != null && currentItem != null && currentItem.isRemote();
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public Playlist.PlayMode getPlayMode()
	{
		Playlist current = playlist;
		return current != null ? current.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		Playlist current = playlist;
		if (current != null)
		{
			current.repeatMode = repeatMode;
		}
	}

	/**
	 * Whether the screen lets tracks be kept in the audio cache; the radio's streams are not.
	 */
	public void setCachingEnabled(boolean enabled)
	{
		cachingEnabled = enabled;
	}

	/**
	 * The position in milliseconds, or -1 when no track is loaded.
	 */
	public int getPosition()
	{
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
		{
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Frees the player; the service is then stopped.
	 */
	public void releasePlayer()
	{
		release();
		setState(PlayerState.Stopped);
	}

	/**
	 * A paused track resumes and one already playing goes on; any other index starts that track.
	 * An index out of range plays the playlist's current track, or its first.
	 */
	private void play(int index)
	{
		Playlist current = playlist;
		if (current == null || current.size() == 0)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!current.isValidIndex(index))
		{
			index = current.getCurrentIndex() != -1 ? current.getCurrentIndex() : 0;
		}
		current.setCurrentIndex(index);
		playItem(current.getItem(index));
	}

	private void playItem(AudioItem item)
	{
		if (item == null)
		{
			return;
		}
		if (player != null && state != PlayerState.Stopped && AudioItem.isSameItem(item, currentItem))
		{
			if (state == PlayerState.Paused)
			{
				player.start();
				setState(PlayerState.Playing);
				handler.post(positionUpdater);
			}
			return;
		}
		startItem(item);
	}

	private void pause()
	{
		if (player != null && state == PlayerState.Playing)
		{
			player.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Loads the item into a new player and prepares it; onPrepared starts it.
	 */
	private void startItem(AudioItem item)
	{
		release();
		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;

		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
		send(trackIntent);
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		send(textIntent);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// An asset is opened inside the playlist's folder, when it has one.
				String folder = playlist != null ? playlist.folder : null;
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try
				{
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				finally
				{
					descriptor.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
			return;
		}
		setState(PlayerState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer == player)
		{
			player.start();
			setState(PlayerState.Playing);
			handler.post(positionUpdater);
		}
	}

	/**
	 * The playlist's play and repeat modes choose the track that follows; none ends playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != player)
		{
			return;
		}
		AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : null;
		if (next != null)
		{
			startItem(next);
		}
		else
		{
			releasePlayer();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		if (mediaPlayer == player)
		{
			fail();
		}
		return true;
	}

	private void fail()
	{
		release();
		setState(PlayerState.Stopped);
		broadcastError(getString(R.string.error_playing_track, nowPlayingText));
	}

	private void release()
	{
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		Playlist current = playlist;
		if (current != null)
		{
			current.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);

		if (newState == PlayerState.Stopped)
		{
			stopForeground(true);
		}
		else
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The notification shows what plays and opens the playlist's screen.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.radio_play)
			.setContentTitle(nowPlayingText)
			.setContentText(getString(state == PlayerState.Paused ? R.string.state_paused : R.string.app_name))
			.setOngoing(state != PlayerState.Paused);
		Playlist current = playlist;
		if (current != null && current.activityClassName != null)
		{
			Intent intent = new Intent().setClassName(this, current.activityClassName);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
