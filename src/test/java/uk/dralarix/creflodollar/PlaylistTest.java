/*
 * Robolectric tests of the Radio266679 playlist manager's LOAD, SAVE, EXPAND and CANCEL actions,
 * and of how Playlist moves between tracks. A LocalBroadcastManager receiver collects the
 * manager's broadcasts, and handle runs one intent on the test thread, then idles the looper and
 * returns only that call's broadcasts. A local HttpServer serves a .pls and an .m3u body, plus a
 * slow endpoint held open by two latches so a cancel can arrive mid-request. TestManager swaps the
 * station resource arrays for the test's URLs. setUp clears the static current playlist, which
 * every manager shares.
 */
package uk.dralarix.creflodollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	// The names the radio screen sends and listens for
	private static final String PREFIX = "uk.dralarix.creflodollar.Radio266679.PlaylistManager.";
	/**
	 * Extras use this prefix, which lacks the Radio266679 part that the actions have.
	 */
	private static final String EXTRA = "uk.dralarix.creflodollar.PlaylistManager.extra.";
	private static final String FILE = "Radio266679_playlist.json";
	/**
	 * One day in milliseconds, used as the maximum age for loads.
	 */
	private static final long DAY = 86400000L;

	/** The manager with the station arrays pointed at the test's server. */
	public static class TestManager extends Radio266679_PlaylistManager {
		/**
		 * Static, so stations() must be called before a TestManager is built, and the values stay
		 * set for later tests.
		 */
		static String[] files, titles, descriptions, types;

		static void stations(String[] files, String[] titles, String[] types) {
			TestManager.files = files;
			TestManager.titles = titles;
			TestManager.types = types;
			// Each description is the title plus " description", the same form item() builds.
			descriptions = new String[titles.length];
			for (int i = 0; i < titles.length; i++) {
				descriptions[i] = titles[i] + " description";
			}
		}

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			// Wraps the real assets, metrics and configuration, so every other resource lookup
			// behaves as before.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Any id other than the first three, including arrays unrelated to playlists,
					// gets the types array.
					return id == R.array.Radio266679_track_files ? files : id == R.array.Radio266679_track_titles ? titles
							: id == R.array.Radio266679_track_descriptions ? descriptions : types;
				}
			};
		}
	}

	private Application app;
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * Counted down when the server receives /slow.pls, showing that the expansion is waiting on
	 * the network.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * The /slow.pls handler waits up to 10 s on this latch before it answers.
	 */
	private final CountDownLatch slowReleased = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// File1 is an absolute URL with a title; File2 is the relative /two with no title, which
		// is expected to become base + "/two" titled with the station's name.
		serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/one\nTitle1=First\nFile2=/two\nLength2=-1\nVersion=2\n");
		// The #EXTINF title is expected to be dropped: the stream from this file takes the station
		// title, "Talk".
		serve("/talk.m3u", "#EXTM3U\n#EXTINF:-1,Ignored\n" + base + "/three\n\n");
		server.createContext("/slow.pls", exchange -> {
			slowRequested.countDown();
			try {
				slowReleased.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The current playlist is static, so it is cleared here to keep one test's playlist out of
		// the next.
		Radio266679_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the number of characters.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	/** An item; a stream of the station named (a URL item when null). */
	private static AudioItem item(String uri, String title, String station) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		// A station stream takes the station's description; a URL item takes its own title's.
		builder.description = (station != null ? station : title) + " description";
		builder.type = station != null ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.URL;
		return builder.build();
	}

	private Playlist playlist(long timestamp, int size) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Radio266679/radio_playlist_43";
		builder.timestamp = timestamp;
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			builder.items.add(item("http://127.0.0.1/" + i + ".mp3", "Track " + i, null));
		}
		return builder.build();
	}

	private List<Intent> handle(Radio266679_PlaylistManager manager, Intent intent) {
		// Cleared first, so the list returned holds only this intent's broadcasts, and it is
		// copied so a later clear leaves it alone.
		received.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(received);
	}

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	private static Intent load(String filename, long maxAge) {
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Intent expand() {
		// The four resource ids are the ones TestManager overrides; the result is saved to FILE
		// after expanding.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio266679_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio266679_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio266679_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio266679_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static void assertBroadcast(Intent intent, String name, String status) {
		assertEquals(PREFIX + "broadcast." + name, intent.getAction());
		// A null status means the broadcast must carry no STATUS extra.
		assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
	}

	private Radio266679_PlaylistManager manager(Class<? extends Radio266679_PlaylistManager> type) {
		return Robolectric.buildService(type).create().get();
	}

	private void save(Playlist playlist) {
		// SAVE writes the static current playlist, so it is set before the intent runs.
		Radio266679_PlaylistManager.setCurrentPlaylist(playlist);
		List<Intent> broadcasts = handle(manager(Radio266679_PlaylistManager.class), action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(1, broadcasts.size());
		assertBroadcast(broadcasts.get(0), "PLAYLIST_SAVED", null);
		assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void savedPlaylistLoadsWithinMaxAge() {
		// One second old, well inside the one-day limit used for the load.
		Playlist saved = playlist(System.currentTimeMillis() - 1000, 3);
		// The album is changed on one item to show that it survives the round trip.
		saved.items.get(1).album = "Album";
		save(saved);
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		Radio266679_PlaylistManager.setCurrentPlaylist(null);

		List<Intent> broadcasts = handle(manager(Radio266679_PlaylistManager.class), load(FILE, DAY));
		assertBroadcast(broadcasts.get(0), "PLAYLIST_LOADED", null);
		Playlist loaded = Radio266679_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object, but its items, creation time and identity all
		// match.
		assertNotSame(saved, loaded);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.created, loaded.created);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(PlaylistStatus.FRESH, Radio266679_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
		// Two days old, which is past DAY, so the load reports STALE.
		Playlist old = playlist(System.currentTimeMillis() - 2 * DAY, 1);
		save(old);
		Radio266679_PlaylistManager manager = manager(Radio266679_PlaylistManager.class);
		assertBroadcast(handle(manager, load(FILE, DAY)).get(0), "PLAYLIST_NOT_LOADED", "STALE");
		assertBroadcast(handle(manager, load("absent.json", DAY)).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
		try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		assertBroadcast(handle(manager, load("broken.json", DAY)).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		// An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		assertBroadcast(handle(manager, load("", DAY)).get(0), "ERROR", "ERROR_LOADING");
		// None of the failed loads replaces the current playlist.
		assertSame(old, Radio266679_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandReplacesPlaylistFilesWithTheirStreamsAndSaves() {
		// The shipped station is a .pls address, so the screen asks for an expansion
		assertTrue(Playlist.isExpandable(app));
		// The .pls and .m3u addresses are expanded into their streams; the plain .mp3 address is
		// expected to stay as it is.
		TestManager.stations(new String[] {base + "/radio.pls", base + "/talk.m3u", base + "/talk.mp3"},
				new String[] {"Station", "Talk", "Talk file"}, new String[] {"LIVE_STREAM", "URL", "URL"});
		Playlist empty = playlist(0, 0);
		Radio266679_PlaylistManager.setCurrentPlaylist(empty);

		List<Intent> broadcasts = handle(manager(TestManager.class), expand());
		assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
		assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
		Playlist expanded = Radio266679_PlaylistManager.getCurrentPlaylist();
		// Expanding keeps the playlist's identity while its items change.
		assertTrue(expanded.isSameAs(empty));
		assertEquals(Arrays.asList(
				item(base + "/one", "First", "Station"),
				item(base + "/two", "Station", "Station"),
				item(base + "/three", "Talk", "Talk"),
				item(base + "/talk.mp3", "Talk file", null)), expanded.items);
		assertEquals(PlaylistStatus.SAVED, Radio266679_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelEndsLoadingAndExpanding() throws Exception {
		save(playlist(System.currentTimeMillis(), 2));
		Radio266679_PlaylistManager loading = manager(Radio266679_PlaylistManager.class);
		// A cancel that arrives before the load runs turns it into ERROR CANCELLED_LOADING.
		loading.onStartCommand(action("CANCEL"), 0, 1);
		assertBroadcast(handle(loading, load(FILE, DAY)).get(0), "ERROR", "CANCELLED_LOADING");

		TestManager.stations(new String[] {base + "/slow.pls"}, new String[] {"Slow"}, new String[] {"URL"});
		Radio266679_PlaylistManager.setCurrentPlaylist(playlist(0, 0));
		final Radio266679_PlaylistManager expanding = manager(TestManager.class);
		received.clear();
		// The expansion runs on its own thread, so the cancel can arrive while the request for
		// /slow.pls is still waiting.
		Thread worker = new Thread(() -> expanding.onHandleIntent(expand()));
		worker.start();
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		// The cancel is sent only after the server has the request and before the server is
		// released.
		expanding.onStartCommand(action("CANCEL"), 0, 2);
		slowReleased.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is expected, so neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED may
		// follow the cancel.
		assertEquals(1, received.size());
		assertBroadcast(received.get(0), "ERROR", "CANCELLED_EXPANDING");
	}

	@Test
	public void shuffleAlwaysMovesToAnotherTrack() {
		Playlist list = playlist(0, 3);
		list.playMode = Playlist.PlayMode.SHUFFLE;
		// Thirty steps that alternate next and previous; each must land on a different valid index
		// and return the item now current.
		for (int i = 0; i < 30; i++) {
			int before = list.getCurrentIndex();
			AudioItem item = i % 2 == 0 ? list.next(Playlist.AdvanceReason.TRACK_ENDED) : list.previous();
			assertTrue(list.getCurrentIndex() != before && list.isValidIndex(list.getCurrentIndex()));
			assertEquals(list.getCurrentItem(), item);
		}
	}

	@Test
	public void repeatOneRepeatsOnlyATrackThatEnded() {
		Playlist list = playlist(0, 3);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(2);
		// From the last index, an ended track replays the same track, and a manual next also stays
		// on index 2.
		assertEquals(list.getItem(2), list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(list.getItem(2), list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(list.getItem(1), list.previous());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist list = playlist(0, 3);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// From index 2 a next wraps to 0, and a previous from 0 wraps back to 2.
		assertEquals(list.getItem(0), list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(list.getItem(2), list.previous());
	}

	@Test
	public void repeatOffEndsTheListOnlyWhenATrackEnds() {
		Playlist list = playlist(0, 2);
		// A previous at the start of a new list gives item 0, and a manual next past the end stays
		// on the last item.
		assertEquals(list.getItem(0), list.previous());
		assertEquals(list.getItem(1), list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(list.getItem(1), list.next(Playlist.AdvanceReason.MANUAL));
		// Only an ended track at the end returns null and sets the index to -1; the next ended
		// track starts again from item 0.
		assertNull(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(-1, list.getCurrentIndex());
		assertEquals(list.getItem(0), list.next(Playlist.AdvanceReason.TRACK_ENDED));
	}
}
