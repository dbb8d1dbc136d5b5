/*
 * Robolectric tests of the radio screen (Radio266679) against a real AudioService instance that
 * the screen binds to, checking playback state, the station rows, the saved shuffle and repeat
 * modes, sharing, and the track info dialog. Robolectric does not run started services, so the
 * helpers do it by hand. open builds the screen, load hands it a playlist through
 * Radio266679_PlaylistManager and a broadcast, and runStartedServices passes each start request
 * the screen made to the service or to a playlist manager. ShadowMediaPlayer stands in for the
 * streams, and serve runs small local HTTP servers for pages the screen fetches.
 */
package uk.dralarix.creflodollar;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest
{
	/**
	 * Playback of these addresses is simulated by ShadowMediaPlayer from the media info that load
	 * registers for them.
	 */
	private static final String STREAM_A = "http://127.0.0.1:9/a";
	private static final String STREAM_B = "http://127.0.0.1:9/b";
	private static final String STREAM_C = "http://127.0.0.1:9/c";

	private Application app;
	private AudioService service;
	private ActivityController<Radio266679> screen;
	private ServiceController<AudioCacheService> cacheService;
	private Radio266679 activity;
	/**
	 * Raised for each start command delivered, so every onStartCommand call gets a new, increasing
	 * id, as the system would give.
	 */
	private int startId;
	/**
	 * Each server that serve starts is kept here so tearDown can stop it.
	 */
	private final ArrayList<HttpServer> servers = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Clears the playlist AudioService holds statically, so a list from one test does not
		// carry into the next.
		AudioService.setPlaylist(null);
		// Created only, never started; its onStartCommand is called later by runStartedServices.
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent("uk.dralarix.creflodollar.audio.action.START", null, app, AudioService.class);
		// A bind intent from the screen that matches this one, by action and component, gets this
		// instance's binder, so the screen talks to the same service the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), service.onBind(start));
		Intent cache = new Intent(app, AudioCacheService.class);
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		// The cache service is bound the same way; it is kept as a controller so tearDown can
		// destroy it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.get().onBind(cache));
	}

	@After
	public void tearDown()
	{
		// The screen's receivers stay with the shared broadcast manager until it stops
		if (screen != null)
		{
			screen.pause().stop().destroy();
		}
		// Runs even when no screen was opened, because setUp always creates the cache service.
		cacheService.destroy();
		for (HttpServer server : servers)
		{
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void listsTheStationsAndPlaysTheFirstOnceBound()
	{
		open(STREAM_A, STREAM_B);

		RecyclerView list = activity.findViewById(R.id.recycler);
		// One row per station that load handed over.
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Station 2", rowText(list, 1, R.id.track_row_title));
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(STREAM_A, service.getCurrentItem().uri);
		assertEquals("Station 1", text(R.id.track_title));
		assertPlaying(true);
		assertEquals("Playing", rowText(list, 0, R.id.track_row_state));
		// Only the current row shows a state; the others hide it.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.track_row_state).getVisibility());
	}

	@Test
	public void controlsDriveTheServiceAndTheScreenFollowsItsBroadcasts()
	{
		open(STREAM_A, STREAM_B);
		// Moves the main looper's clock 3 seconds ahead, which the simulated player and the
		// elapsed time label both follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertPlaying(false);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals("Paused", rowText(list, 0, R.id.track_row_state));

		// Play resumes the paused track where it was
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// About 3 seconds played before the pause, so the resumed position must fall between 3000
		// and 3999 ms.
		assertTrue(service.getPosition() >= 3000 && service.getPosition() < 4000);
		assertPlaying(true);

		click(R.id.next);
		assertEquals(STREAM_B, service.getCurrentItem().uri);
		assertEquals("Station 2", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		click(R.id.prev);
		assertEquals(STREAM_A, service.getCurrentItem().uri);

		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertPlaying(false);
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// The service reports -1 once stopped, as opposed to 0 for a track at its start.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aStreamThatCannotBeOpenedStopsAndShowsTheError()
	{
		// setDataSource for this address now throws, so the service cannot open the stream.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_A), new IOException("refused"));
		open(STREAM_A);

		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Unable to play Station 1", text(R.id.track_title));
		assertPlaying(false);
	}

	@Test
	public void shuffleAndRepeatAreStoredAndUsed()
	{
		open(STREAM_A, STREAM_B);
		// The screen's modes are stored in this preferences file, which the assertions read
		// directly.
		SharedPreferences prefs = app.getSharedPreferences("uk.dralarix.creflodollar.AudioActivity", 0);

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		// The track ends and is played again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(STREAM_A, service.getCurrentItem().uri);
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		// With repeat off, the end of the first track moves on to the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(STREAM_B, service.getCurrentItem().uri);
		// The last track ends the list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// A list the playlist manager brings later takes the stored modes
		load(STREAM_A, STREAM_B);
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void reopenedScreenKeepsThePlayingStation() throws IOException
	{
		open(STREAM_A, STREAM_B, STREAM_C);
		click(R.id.next);
		// The list as the screen saved it
		new Playlist.PlaylistLoader(service.getPlaylist()).save(app, "Radio266679_playlist.json");

		// No intent this time, and the real playlist manager class is handed whatever the new
		// screen starts.
		reopen(null, Radio266679_PlaylistManager.class);

		RecyclerView list = activity.findViewById(R.id.recycler);
		// The second row is the one playing, because next was clicked before the screen closed.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());
		assertEquals("Playing", rowText(list, 1, R.id.track_row_state));
		click(R.id.next);
		assertEquals(STREAM_C, service.getCurrentItem().uri);
	}

	@Test
	public void screenBoundAfterItsListCameKeepsThePlayingStation()
	{
		open(STREAM_A, STREAM_B);
		click(R.id.next);
		screen.pause().stop().destroy();

		// A fresh screen gets its list before the audio service connects
		screen = Robolectric.buildActivity(Radio266679.class).create().start();
		activity = screen.get();
		// Sent synchronously so it arrives while the screen is only started, before it is resumed
		// and before the audio service connection exists.
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(Radio266679_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		screen.postCreate(null).resume().visible();
		// Only now is the service bound and its start requests delivered.
		runStartedServices();

		assertEquals(STREAM_B, service.getCurrentItem().uri);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
	}

	@Test
	public void notificationOfTheExpandedListOpensTheScreenWithoutStartingOver() throws IOException
	{
		// The station address points to a served .pls page whose single entry is STREAM_A.
		String station = serve("/radio.pls", "[playlist]\nFile1=" + STREAM_A + "\nTitle1=Live\n", null) + "/radio.pls";
		PlaylistTest.TestManager.stations(new String[] {station}, new String[] {"Station"}, new String[] {"LIVE_STREAM"});
		// Registered here because this test does not go through load, which would otherwise add
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_A), new ShadowMediaPlayer.MediaInfo(60000, 0));
		screen = Robolectric.buildActivity(Radio266679.class).setup();
		activity = screen.get();
		// The test manager is given the screen's start request, and the assertion shows the .pls
		// entry became the current item.
		runStartedServices(PlaylistTest.TestManager.class);
		assertEquals(STREAM_A, service.getCurrentItem().uri);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// The intent saved in the foreground notification's content PendingIntent is the one the
		// system would send on a tap.
		Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio266679.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
		// Reopening with that intent must not restart playback, so the position keeps the 3
		// seconds played.
		reopen(opened, PlaylistTest.TestManager.class);

		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertTrue(service.getPosition() >= 3000);
		assertPlaying(true);
	}

	@Test
	public void shuffleAndRepeatIndicatorsStepThroughTheModes()
	{
		open(STREAM_A, STREAM_B);
		SharedPreferences prefs = app.getSharedPreferences("uk.dralarix.creflodollar.AudioActivity", 0);

		// Each click flips shuffle, stores it, updates the service's playlist and shows a toast.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlaylist().playMode);

		// From the starting mode, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF,
		// each stored and applied.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF})
		{
			click(R.id.indicator_repeat);
			assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(mode, service.getPlaylist().repeatMode);
		}
	}

	@Test
	public void shareSendsTheTrackText()
	{
		open(STREAM_A, STREAM_B);

		shadowOf(activity).clickMenuItem(R.id.share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the title of the current station followed by its address.
		assertEquals("Listening to Station 1 " + STREAM_A, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStatusPageOrTheTitleAloneWhenItFails() throws Exception
	{
		final AtomicInteger badRequests = new AtomicInteger();
		// The status page sits at /7.html on the station's host. By the assertions, its first
		// field is the listeners, the third the peak, the fifth the unique listeners and the sixth
		// the bitrate. Everything after the sixth comma is the song, so "Song, with a comma" must
		// stay whole.
		String live = serve("/7.html", "<html><body>3,1,5,32,4,128,Song, with a comma</body></html>", null) + "/stream";
		// No page here, so every request gets a 404 and is counted.
		String broken = serve("/7.html", null, badRequests) + "/stream";
		open(live, broken);

		Dialog dialog = trackInfo(0);
		assertEquals("Station 1\n\nSong, with a comma", dialogText(dialog, R.id.title_text));
		String status = dialogText(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains("Listeners: 3 (4 unique)"));
		assertTrue(status, status.contains("Peak listeners: 5"));
		assertTrue(status, status.contains("Bitrate: 128 kbps"));
		// The artist heading stays hidden for this station.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("About 1", dialogText(dialog, R.id.description_text));

		dialog = trackInfo(1);
		assertEquals("Station 2", dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		// Exactly one request reached the broken server.
		assertEquals(1, badRequests.get());

		// A page that failed is not asked for again
		dialog = trackInfo(1);
		assertEquals("Station 2", dialogText(dialog, R.id.title_text));
		assertEquals(1, badRequests.get());
	}

	@Test
	public void trackInfoOfAnHttpsStationAsksItsDefaultPort() throws Exception
	{
		// A proxy on this machine hears where the status page is asked, and answers nothing
		final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A one-element array, so the listener thread can hand the line back to the test.
		final String[] asked = new String[1];
		Thread listener = new Thread(() -> {
			try (Socket socket = proxy.accept())
			{
				// Only the first line is read, which for a proxied https request is the CONNECT
				// line naming host and port.
				asked[0] = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			}
			catch (IOException e)
			{
				// The line stays unheard
			}
		});
		listener.start();
		ProxySelector before = ProxySelector.getDefault();
		// Every connection now goes through the local proxy, so the address the status request
		// targets can be seen.
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		try
		{
			// No port is given in the address, so the request must fall back to the https default.
			open("https://localhost/stream");
			// The proxy answers nothing, so the dialog still shows, with the title alone.
			assertEquals("Station 1", dialogText(trackInfo(0), R.id.title_text));
			// Waits up to 10 seconds for the listener to record the line.
			listener.join(10000);
			assertEquals("CONNECT localhost:443 HTTP/1.1", asked[0]);
		}
		finally
		{
			// Restores the JVM-wide selector, even when an assertion fails, so later tests connect
			// directly.
			ProxySelector.setDefault(before);
			proxy.close();
		}
	}

	/**
	 * Opens the screen; the playlist manager then hands over the stations.
	 */
	private void open(String... uris)
	{
		// setup() runs the screen through create, start, resume and visible before the stations
		// arrive.
		screen = Robolectric.buildActivity(Radio266679.class).setup();
		activity = screen.get();
		load(uris);
	}

	private void load(String... uris)
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		// The name and timestamp identify the list the screen is handed.
		builder.name = "Radio266679/radio_playlist_43";
		builder.timestamp = System.currentTimeMillis();
		builder.items = new ArrayList<>();
		for (int i = 0; i < uris.length; i++)
		{
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = uris[i];
			item.title = "Station " + (i + 1);
			item.description = "About " + (i + 1);
			item.type = AudioItem.Type.LIVE_STREAM;
			builder.items.add(item.build());
			// Media info a test registered first is kept. Otherwise each stream gets a 60000 ms
			// duration and no preparation delay.
			if (ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(uris[i])) == null)
			{
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
			}
		}
		// The list is set as current before the broadcast tells the screen it has loaded.
		Radio266679_PlaylistManager.setCurrentPlaylist(builder.build());
		// Sent asynchronously; runStartedServices idles the looper, which delivers it.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Radio266679_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		runStartedServices();
	}

	private void runStartedServices()
	{
		runStartedServices(null);
	}

	/**
	 * Hands what the screen started to the audio service, and to a playlist manager of the kind
	 * given, as the system would.
	 */
	private void runStartedServices(Class<? extends Radio266679_PlaylistManager> manager)
	{
		// Runs pending main-thread work first, such as broadcasts and service connections, so the
		// start requests they cause are queued.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// An intent with no component matches neither branch below and is dropped.
			String started = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (AudioService.class.getName().equals(started))
			{
				service.onStartCommand(intent, 0, ++startId);
			}
			else if (manager != null && Radio266679_PlaylistManager.class.getName().equals(started))
			{
				// A new manager instance handles each intent, and onHandleIntent is called
				// directly.
				Robolectric.buildService(manager).create().get().onHandleIntent(intent);
			}
			// Idles after each delivery, so starts caused by it are picked up by the same loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Leaves the screen and opens it again with the intent; the playlist manager does its work.
	 */
	private void reopen(Intent intent, Class<? extends Radio266679_PlaylistManager> manager)
	{
		// The old screen runs its full teardown before the new one is built.
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(Radio266679.class, intent).setup();
		activity = screen.get();
		runStartedServices(manager);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		runStartedServices();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowText(RecyclerView list, int row, int id)
	{
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void assertPlaying(boolean playing)
	{
		// Play and pause are mutually exclusive: exactly one of them is visible.
		assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Long-presses the row, picks Track info from its menu and waits for the info dialog, which
	 * is then closed.
	 */
	private Dialog trackInfo(int row) throws InterruptedException
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The long press opens a list dialog of row actions.
		list.getChildAt(row).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(menu).clickFirstItemContainingText("Track info");
		// The dialog may appear only after work off the main thread, so this idles and sleeps up
		// to 1000 times, 10 ms each.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The latest dialog may still be the menu; only the info dialog has the title view.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
			{
				((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				// Robolectric prepares a managed dialog only when it creates it
				activity.removeDialog(Radio266679.DIALOG_TRACK_INFO);
				return dialog;
			}
			Thread.sleep(10);
		}
		// About 10 seconds passed without an info dialog.
		fail("No track info");
		return null;
	}

	/**
	 * A server whose path answers with the page, or 404 (counted) without one.
	 */
	private String serve(String path, final String page, final AtomicInteger failures) throws IOException
	{
		// Port 0 lets the system pick a free port, read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			// A failure counter is needed only when page is null.
			if (page == null)
			{
				failures.incrementAndGet();
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
		// Only scheme, host and port are returned; callers add the path.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
