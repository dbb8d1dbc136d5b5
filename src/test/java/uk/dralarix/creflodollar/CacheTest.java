/*
 * Robolectric tests of the audio cache: AudioCacheService, FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheMap and ConnectivityUtil. Each test gets a local HttpServer that
 * sends zero-filled audio or HTML bodies, plus a LocalBroadcastManager receiver that collects
 * every cache broadcast into received. The shadow application only records started services, so
 * the tests pull them with getNextStartedService and run onHandleIntent on the test thread. They
 * then idle the main looper so the broadcasts reach the receiver. await polls until a broadcast
 * count is reached, and tearDown destroys every service made through start and stops the server.
 */
package uk.dralarix.creflodollar;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Every action and extra name in these tests is this prefix followed by a suffix.
	 */
	static final String PREFIX = "uk.dralarix.creflodollar.";
	/**
	 * All nine actions go into the receiver's filter; a broadcast whose action is not listed here
	 * is never collected or counted.
	 */
	static final String[] ACTIONS = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
			"AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADED",
			"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
			"AudioCache.broadcast.ERROR"};

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Kept in arrival order, which last() relies on.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Destroyed in tearDown; a test that removes a controller must destroy it itself.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// is listening.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths starting with /page get text/html and paths starting with /stream get a long
			// body; every other path gets 3000 bytes of audio/mpeg.
			boolean html = exchange.getRequestURI().getPath().startsWith("/page");
			boolean endless = exchange.getRequestURI().getPath().startsWith("/stream");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// A stream is 64L << 20 = 67108864 bytes, sent as 1024 chunks of 65536; any other path
			// is sent as one 3000-byte chunk.
			long length = endless ? 64L << 20 : 3000;
			exchange.sendResponseHeaders(200, length);
			try (OutputStream out = exchange.getResponseBody()) {
				byte[] chunk = new byte[endless ? 65536 : 3000];
				// Each length is a whole number of chunks, so exactly the declared number of bytes
				// is written.
				for (long sent = 0; sent < length; sent += chunk.length) {
					out.write(chunk);
					// Past 4 MiB the stream slows down, so a cancel comes while it runs.
					if (sent > 4 << 20) {
						// 4 << 20 is 4194304, so the sleep starts after 64 stream chunks and adds
						// at least 2 ms to each of the other 960 or so.
						Thread.sleep(2);
					}
				}
			} catch (IOException | InterruptedException e) {
				// The client stopped reading.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(PREFIX + action);
		}
		// A broadcast that carries CATEGORY_DEFAULT only matches a filter that also lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Both cache file names the tests use are registered before any service is created.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Radio266679_cache.dat", null);
	}

	@After
	public void tearDown() {
		// Destroys each service made through start, including those a test has already finished
		// with, so none outlive the test.
		for (ServiceController<?> controller : services) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private <T extends android.app.Service> T start(Class<T> type, Intent intent) {
		// Only onCreate runs here; each test calls onStartCommand or onHandleIntent itself.
		ServiceController<T> controller = Robolectric.buildService(type, intent).create();
		services.add(controller);
		return controller.get();
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : received) {
			// Actions are compared exactly, so a name with the wrong prefix counts as zero.
			count += (PREFIX + action).equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			// Returns the latest matching broadcast, or null if none arrived.
			found = (PREFIX + action).equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	/** Runs the main looper until the action has been broadcast that many times. */
	private void await(String action, int times) throws InterruptedException {
		// Up to 500 rounds of idle plus 20 ms, about 10 s; the exact-count assertion means extra
		// broadcasts fail the test as well as missing ones.
		for (int i = 0; i < 500 && count(action) < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(action, times, count(action));
	}

	/** Runs the next started service of that type as the host would, on this thread. */
	private Intent runNext(Class<? extends android.app.IntentService> type) {
		// Expects a started service to be queued and to be of the given class; the queue entry is
		// consumed either way.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Each branch passes a concrete class to start; any class other than these three is
		// checked but not run.
		if (type == FileDownloader.class) {
			start(FileDownloader.class, intent).onHandleIntent(intent);
		} else if (type == AudioCacheLoader.class) {
			start(AudioCacheLoader.class, intent).onHandleIntent(intent);
		} else if (type == AudioCacheSaver.class) {
			start(AudioCacheSaver.class, intent).onHandleIntent(intent);
		}
		// Delivers the broadcasts that onHandleIntent posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	private Intent action(String action, String extra, String value) {
		// For example action("DELETE", "FROM_URI", url) gives the action
		// uk.dralarix.creflodollar.AudioCache.action.DELETE with a single extra.
		return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
	}

	@Test
	public void downloadIntentAndBoundDownloadFetchIntoCacheFolder() throws Exception {
		AudioCacheService service = start(AudioCacheService.class, null);
		String first = base + "/audio/first.mp3";
		String second = base + "/audio/second.mp3";
		// The first URL goes through the DOWNLOAD start action and the second through
		// queueDownload on the bound service, so both routes are covered.
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", first), 0, 1);
		runNext(FileDownloader.class);
		// The binder's serviceReference must give back the same service the test created.
		AudioCacheService bound = (AudioCacheService) ((LocalBinder<?>) service.onBind(new Intent())).serviceReference.get();
		assertTrue(bound.queueDownload(second));
		runNext(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED", 2);

		for (String url : new String[] {first, second}) {
			CacheItem item = service.getItem(url);
			assertEquals(CacheItem.Status.DOWNLOADED, item.state);
			assertTrue(item.downloaded);
			File file = new File(service.getFilePath(item.filename));
			assertEquals(service.getCacheDirectory(), file.getParent());
			// 3000 is the body length the server sends for a plain audio path.
			assertEquals(3000, file.length());
		}
		// The last DOWNLOADED broadcast belongs to the second URL, and its TO_PATH extra must
		// equal getItemPath for it.
		assertEquals(service.getItemPath(second), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void manifestSavedAndLoadedBackByNewService() throws Exception {
		AudioCacheService service = start(AudioCacheService.class, null);
		// The item is only marked as downloaded; no file is written for it.
		service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
		service.setItemDownloaded("http://host/a.mp3", true);
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
		Intent save = shadowOf(app).getNextStartedService();
		// Run through startCommand rather than onHandleIntent, so the service's start path, which
		// the foreground check below depends on, runs too.
		ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
		services.add(saver);
		await("AudioCacheSaver.broadcast.SAVED", 1);
		assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService other = start(AudioCacheService.class, null);
		// With false the manifest loads through a queued AudioCacheLoader, so the item is not
		// cached until that loader has run.
		other.switchCache("audio_cache.dat", false);
		assertFalse(other.isCached("http://host/a.mp3"));
		runNext(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED", 1);
		assertTrue(other.getItem("http://host/a.mp3").downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("http://host/a.mp3").state);
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		AudioCacheService service = start(AudioCacheService.class, null);
		String url = base + "/audio/gone.mp3";
		service.queueDownload(url);
		runNext(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED", 1);
		File file = new File(service.getItemPath(url));
		assertTrue(file.exists());

		// Start id 2, because id 1 is not used by this service.
		service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
		await("AudioCache.broadcast.DELETED", 1);
		assertFalse(file.exists());
		assertFalse(service.getItem(url).downloaded);
		assertEquals(file.getAbsolutePath(), last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));

		// A delete that ends after the service is gone is still reported
		service.queueDownload(url);
		runNext(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED", 2);
		assertTrue(service.deleteCached(url));
		// The service is the first controller added, so remove(0) takes it; it is destroyed before
		// the delete has been reported.
		services.remove(0).destroy();
		await("AudioCache.broadcast.DELETED", 2);
		assertFalse(file.exists());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		AudioCacheService service = start(AudioCacheService.class, null);
		// The path starts with /page, so the server answers with text/html even though the name
		// ends in .mp3.
		String url = base + "/page.mp3";
		service.queueDownload(url);
		runNext(FileDownloader.class);
		await("FileDownloader.broadcast.ERROR", 1);
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).state);
		// The rejected body must not be left behind as a file.
		assertFalse(new File(service.getItemPath(url)).exists());
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
		Intent error = last("AudioCache.broadcast.ERROR");
		// The AudioCache ERROR broadcast carries the message and the URL that failed.
		assertEquals("Unacceptable content-type.", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
	}

	@Test
	public void foregroundEndsWithTheServicesOwnDownloadsOnly() {
		AudioCacheService service = start(AudioCacheService.class, null);
		// This download starts the service's foreground state.
		assertTrue(service.queueDownload(base + "/audio/own.mp3"));
		// A download this service did not start runs and ends while its own one still runs
		String other = base + "/audio/other.mp3";
		// Registering the path tells the service about a download it did not queue itself.
		service.currentMap.setPath(other, service.currentMap.newDownloadPath(other));
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
			// DOWNLOADING is not in ACTIONS, so it reaches the service's receivers but is not
			// collected here.
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + action)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FROM_URI", other));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The foreground state must survive the other URL's download ending, because the service's
		// own download is still running.
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedByTheNextSaveOfChanges() {
		AudioCacheService service = start(AudioCacheService.class, null);
		service.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
		// This queues an AudioCacheSaver, which runs only after b has changed.
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		service.setItemStatus("http://host/b.mp3", CacheItem.Status.DOWNLOADED);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		runNext(AudioCacheSaver.class);
		// Only one SAVED broadcast arrives even though the map changed while the save was waiting.
		assertEquals(1, count("AudioCacheSaver.broadcast.SAVED"));

		// With ONLY_IF_CHANGED set, a saver must still be started, because b changed after the
		// first save began.
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "audio_cache.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bindingFromRadioMergesActivityCacheOnce() throws Exception {
		// The map holds up to 10 items and has no delete callback; its file is put where
		// Radio266679's own cache file is.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus("http://host/old.mp3", CacheItem.Status.DOWNLOADED);
		old.writeTo(app.getFileStreamPath("Radio266679_cache.dat"));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		AudioCacheService service = start(AudioCacheService.class, null);
		// Binders for both services are registered before the activity is set up, so its binds
		// connect straight away.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), service.onBind(cacheIntent));
		Intent audioIntent = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent, audioIntent.getComponent(),
				start(AudioService.class, null).onBind(audioIntent));

		ActivityController<Radio266679> radio = Robolectric.buildActivity(Radio266679.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> merges = runLoaders();
		// Exactly one of the loaders started by the activity asks for MERGE_AND_DELETE.
		assertEquals(1, merges.size());
		await("AudioCache.broadcast.LOADED", 1);
		// After the merge the service uses the shared audio_cache.dat, and the old item is in it.
		assertEquals("audio_cache.dat", service.currentFilename);
		assertTrue(service.isCached("http://host/old.mp3"));
		// Polls up to 250 times, 20 ms apart (about 5 s), because the old file is deleted off the
		// test thread.
		for (int i = 0; i < 250 && app.getFileStreamPath("Radio266679_cache.dat").exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(app.getFileStreamPath("Radio266679_cache.dat").exists());

		// An empty FILENAME saves the current cache, which is audio_cache.dat here.
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", ""), 0, 1);
		runNext(AudioCacheSaver.class);
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).isCached("http://host/old.mp3"));

		// Restarting the activity must not start another merge, since the old file is already
		// gone.
		radio.stop().restart();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, runLoaders().size());
		radio.stop();
	}

	/** Runs every started cache loader; returns the merging ones. */
	private List<Intent> runLoaders() {
		List<Intent> merges = new ArrayList<>();
		Intent intent;
		// Drains every started service; intents for any class other than AudioCacheLoader are
		// taken from the queue and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())) {
				start(AudioCacheLoader.class, intent).onHandleIntent(intent);
				if (intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)) {
					merges.add(intent);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return merges;
	}

	@Test
	public void fileDownloaderWritesFileOrFolderTargetAndRejectsMissingPath() throws Exception {
		File dir = new File(app.getCacheDir(), "downloads");
		assertTrue(dir.mkdirs());
		String url = base + "/audio/song.mp3";
		// The first target names a file; the second is a folder, which gets the URL's last path
		// segment, song.mp3.
		for (String toPath : new String[] {new File(dir, "named.mp3").getPath(), dir.getPath()}) {
			Intent intent = new Intent().putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", toPath);
			start(FileDownloader.class, intent).onHandleIntent(intent);
		}
		await("FileDownloader.broadcast.DOWNLOADED", 2);
		assertEquals(3000, new File(dir, "named.mp3").length());
		File named = new File(dir, "song.mp3");
		assertEquals(3000, named.length());
		// The folder download ran last, so the last DOWNLOADED broadcast carries song.mp3's
		// absolute path.
		assertEquals(named.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

		// Without TO_PATH the download fails with the error_invalid_parameters string.
		Intent noPath = new Intent().putExtra(PREFIX + "extra.FROM_URI", url);
		start(FileDownloader.class, noPath).onHandleIntent(noPath);
		await("FileDownloader.broadcast.ERROR", 1);
		assertEquals(app.getString(R.string.error_invalid_parameters),
				last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void cancelForRunningUriEndsCancelledWithoutDownloaded() throws Exception {
		// The /stream path sends a 64 MiB body that slows down past 4 MiB, so it is still running
		// when the cancel arrives.
		String url = base + "/stream.mp3";
		File target = new File(app.getCacheDir(), "stream.mp3");
		Intent intent = new Intent().putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", target.getPath());
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		// A PROGRESS broadcast shows that the transfer has started before it is cancelled.
		await("FileDownloader.broadcast.PROGRESS", 1);

		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url);
		// The cancel is sent straight to the running service with start id 2, and the service is
		// then destroyed.
		controller.get().onStartCommand(cancel, 0, 2);
		controller.destroy();
		// The test expects exactly two CANCELLED broadcasts, no DOWNLOADED one, and no file left
		// at the target.
		await("FileDownloader.broadcast.CANCELLED", 2);
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
		assertFalse(target.exists());
	}

	@Test
	public void cancelForAnotherUriLeavesTheDownloadAlone() throws Exception {
		String url = base + "/audio/kept.mp3";
		File target = new File(app.getCacheDir(), "kept.mp3");
		Intent intent = new Intent().putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", target.getPath());
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		services.add(controller);
		controller.get().onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", base + "/audio/other.mp3"), 0, 2);
		// A stop-self id of 2 shows that the cancel intent, which has start id 2, has been
		// handled.
		for (int i = 0; i < 500 && shadowOf(controller.get()).getStopSelfId() != 2; i++) {
			Thread.sleep(20);
		}
		await("FileDownloader.broadcast.DOWNLOADED", 1);
		// A cancel for another URL must cause neither an error nor a cancel for this one.
		assertEquals(0, count("FileDownloader.broadcast.ERROR") + count("FileDownloader.broadcast.CANCELLED"));
		assertEquals(3000, target.length());
	}

	@Test
	public void connectivityFollowsActiveNetworkAndOfflineStartsNoDownload() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network counts as online but not as Wi-Fi.
		assertTrue(ConnectivityUtil.isOnline());
		assertFalse(ConnectivityUtil.isWifiConnected());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(ConnectivityUtil.isWifiConnected());

		// With no active network at all, queueDownload refuses the URL, starts no service and ends
		// the foreground state.
		shadowOf(manager).setActiveNetworkInfo(null);
		AudioCacheService service = start(AudioCacheService.class, null);
		assertFalse(service.queueDownload(base + "/audio/offline.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void fullMapEvictsOldestItemAndDeletesItsFile() throws Exception {
		final List<String> deleted = new ArrayList<>();
		// The capacity is 2, and the callback records each evicted key together with its success
		// flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		String[] keys = {"http://host/1.mp3", "http://host/2.mp3", "http://host/3.mp3"};
		File oldest = null;
		for (String key : keys) {
			String path = map.newDownloadPath(key);
			new File(path).getParentFile().mkdirs();
			// A real empty file is made for each key, so eviction has something to delete.
			assertTrue(new File(path).createNewFile());
			map.setPath(key, path);
			// Only the first key's path is kept, because that item is the one evicted.
			oldest = (oldest == null) ? new File(path) : oldest;
		}
		assertFalse(map.isCached(keys[0]));
		assertTrue(map.isCached(keys[1]) && map.isCached(keys[2]));
		assertFalse(oldest.exists());
		// Adding the third key evicts only the first, and its file is deleted successfully.
		assertEquals("[http://host/1.mp3 true]", deleted.toString());
	}
}
