package uk.dralarix.creflodollar;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of audio items with a current index and the play and repeat modes that choose the next.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum Source { AUTOMATIC, MANUAL }

	private static final Random random = new Random();

	public String playlistId;
	public String name;
	public String author;
	public String genre;
	public String info;
	public String folder;
	public String filename;
	public String activityClassName;
	public Source source = Source.AUTOMATIC;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long created;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * May be out of range (after the list ended); getCurrentIndex then reports -1.
	 */
	private int currentIndex;

	private Playlist() {
	}

	/**
	 * The playlist read by a loader; created is the saved timestamp.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		final Playlist loaded = loader.playlist;
		playlistId = loaded.playlistId != null ? loaded.playlistId : makeId(context, loaded.name);
		name = loaded.name;
		author = loaded.author;
		genre = loaded.genre;
		info = loaded.info;
		folder = loaded.folder;
		filename = loaded.filename;
		activityClassName = loaded.activityClassName;
		source = loaded.source;
		playMode = loaded.playMode;
		repeatMode = loaded.repeatMode;
		created = loader.timestamp;
		items = loaded.items;
	}

	private static String makeId(Context context, String name) {
		return context.getPackageName() + "/" + name;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next item and returns it. A track that ended is repeated under ONE_TRACK;
	 * SHUFFLE picks another index at random; past the last item ALL_TRACKS wraps to the first,
	 * otherwise a track that ended ends the list (null) and a manual step stays on the last.
	 */
	public AudioItem next(AdvanceReason reason) {
		final int size = size();
		if (size == 0) {
			currentIndex = -1;
			return null;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return getCurrentItem();
		}
		if (playMode == PlayMode.SHUFFLE && size > 1) {
			currentIndex = randomOtherIndex(size);
			return getCurrentItem();
		}
		int index = isValidIndex(currentIndex) ? currentIndex + 1 : 0;
		if (index >= size) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				index = 0;
			} else if (reason == AdvanceReason.TRACK_ENDED) {
				currentIndex = -1;
				return null;
			} else {
				index = size - 1;
			}
		}
		currentIndex = index;
		return getCurrentItem();
	}

	/**
	 * Moves to the previous item and returns it: at random under SHUFFLE, from the first to the
	 * last under ALL_TRACKS, otherwise staying on the first. After the list ended it goes to the
	 * last item.
	 */
	public AudioItem previous() {
		final int size = size();
		if (size == 0) {
			currentIndex = -1;
			return null;
		}
		if (playMode == PlayMode.SHUFFLE && size > 1) {
			currentIndex = randomOtherIndex(size);
			return getCurrentItem();
		}
		int index = isValidIndex(currentIndex) ? currentIndex - 1 : size - 1;
		if (index < 0) {
			index = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
		}
		currentIndex = index;
		return getCurrentItem();
	}

	private int randomOtherIndex(int size) {
		int index = random.nextInt(size - 1);
		return isValidIndex(currentIndex) && index >= currentIndex ? index + 1 : index;
	}

	/**
	 * True when the other playlist has the same id; false for null.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && EqualityUtil.areEqual(playlistId, other.playlistId);
	}

	/**
	 * The playlist handed to the service is compared and swapped on the main thread only.
	 */
	public static void validate() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are handed to the service on the main thread");
		}
	}

	/**
	 * True when an entry of the station list is a playlist file (a .pls or .m3u address), which
	 * the playlist manager has to fetch and expand.
	 */
	public static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Radio266679_track_files)) {
			if (isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String uri) {
		return uri != null && (hasExtension(uri, ".pls") || hasExtension(uri, ".m3u"));
	}

	private static boolean hasExtension(String uri, String extension) {
		String path = uri.trim().toLowerCase(Locale.US);
		int end = path.indexOf('?');
		if (end < 0) {
			end = path.indexOf('#');
		}
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.endsWith(extension);
	}

	public static class Builder {
		public enum State { PENDING, BUILDING, DONE, CANCELLED }

		private final Context context;
		public String name;
		public volatile State state = State.PENDING;
		public ArrayList<AudioItem> items;
		public long timestamp;
		public Source source = Source.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The id is made from the app's package and the name, so every build of the same list
		 * isSameAs the others.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = makeId(context, name);
			playlist.name = name;
			playlist.created = timestamp;
			playlist.source = source;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			if (items != null) {
				playlist.items = items;
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder, keeping its timestamp.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was made; saved with it. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.created;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the file; throws FileNotFoundException when it is absent and IOException when it
		 * can't be read. A cancelled load returns without reaching LOADED.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} catch (IOException e) {
				if (!isCancelled()) {
					state = LoadState.FAILED;
				}
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist();
				loaded.playlistId = json.optString("playlistId", null);
				loaded.name = json.optString("name", null);
				loaded.author = json.optString("author", null);
				loaded.genre = json.optString("genre", null);
				loaded.info = json.optString("info", null);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.filename = filename;
				loaded.source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
				loaded.playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
				loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemJson = array.getJSONObject(i);
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = itemJson.optString("uri", null);
					itemBuilder.title = itemJson.optString("title", null);
					itemBuilder.description = itemJson.optString("description", null);
					itemBuilder.type = AudioItem.Type.valueOf(itemJson.getString("type"));
					AudioItem item = itemBuilder.build();
					item.album = itemJson.optString("album", null);
					item.artist = itemJson.optString("artist", null);
					item.year = itemJson.optString("year", null);
					loaded.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				loaded.created = timestamp;
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			if (!isCancelled()) {
				state = LoadState.LOADED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			byte[] data;
			try {
				JSONObject json = new JSONObject();
				json.put("playlistId", playlist.playlistId);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("genre", playlist.genre);
				json.put("info", playlist.info);
				json.put("folder", playlist.folder);
				json.put("activityClassName", playlist.activityClassName);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("playMode", playlist.playMode != null ? playlist.playMode.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("timestamp", timestamp);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject itemJson = new JSONObject();
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("year", item.year);
					itemJson.put("type", item.type != null ? item.type.name() : AudioItem.Type.URL.name());
					array.put(itemJson);
				}
				json.put("items", array);
				data = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Playlist can't be written", e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			state = LoadState.SAVED;
		}
	}

	/**
	 * Builds the playable list from the station arrays. An entry that is a playlist file (.pls or
	 * .m3u address) is fetched and replaced by the live streams it lists.
	 */
	public static class PlaylistExpander {
		public enum BuildState { PENDING, BUILDING, DONE, FAILED, CANCELLED }

		public volatile BuildState state = BuildState.PENDING;
		public String name;
		public String author;
		public String genre;
		public String activityClassName;
		public Source source = Source.AUTOMATIC;
		private final String playlistId;
		private final String info;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(String playlistId, String info) {
			this.playlistId = playlistId;
			this.info = info;
		}

		public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		/**
		 * Marks the build cancelled; it stops before its next entry and builds nothing.
		 */
		public void cancel() {
			state = BuildState.CANCELLED;
		}

		/**
		 * Returns null when cancelled, when the arrays differ in length or hold an unknown type,
		 * or when a playlist file can't be fetched.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = BuildState.BUILDING;
			if (files == null || titles == null || descriptions == null || types == null
					|| files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
				state = BuildState.FAILED;
				return null;
			}
			ArrayList<AudioItem> items = new ArrayList<>();
			try {
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						return null;
					}
					if (isPlaylistFile(files[i])) {
						items.addAll(fetchStreams(files[i], titles[i], descriptions[i]));
					} else {
						AudioItem.Builder itemBuilder = new AudioItem.Builder();
						itemBuilder.type = AudioItem.Type.valueOf(types[i]);
						itemBuilder.uri = files[i];
						itemBuilder.title = titles[i];
						itemBuilder.description = descriptions[i];
						items.add(itemBuilder.build());
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				if (!isCancelled()) {
					e.printStackTrace();
					state = BuildState.FAILED;
				}
				return null;
			}
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.info = info;
			playlist.name = name;
			playlist.author = author;
			playlist.genre = genre;
			playlist.activityClassName = activityClassName;
			playlist.source = source;
			playlist.created = System.currentTimeMillis();
			playlist.items = items;
			state = BuildState.DONE;
			return playlist;
		}

		/**
		 * The streams of a .pls (FileN= and TitleN= lines) or .m3u (its non-comment lines); a
		 * stream without its own title takes the station's.
		 */
		private ArrayList<AudioItem> fetchStreams(String address, String title, String description) throws IOException {
			final URL url = new URL(address.trim());
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			ArrayList<String> lines = new ArrayList<>();
			try {
				if (isCancelled()) {
					throw new IOException("Cancelled");
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line.trim());
					}
				}
			} finally {
				connection.disconnect();
			}

			ArrayList<AudioItem> streams = new ArrayList<>();
			if (hasExtension(address, ".pls")) {
				TreeMap<Integer, String> streamFiles = new TreeMap<>();
				TreeMap<Integer, String> streamTitles = new TreeMap<>();
				for (String line : lines) {
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					String value = line.substring(equals + 1).trim();
					try {
						if (key.startsWith("file")) {
							streamFiles.put(Integer.parseInt(key.substring(4)), value);
						} else if (key.startsWith("title")) {
							streamTitles.put(Integer.parseInt(key.substring(5)), value);
						}
					} catch (NumberFormatException e) {
						// Not a numbered entry
					}
				}
				for (Map.Entry<Integer, String> entry : streamFiles.entrySet()) {
					String streamTitle = streamTitles.get(entry.getKey());
					streams.add(stream(url, entry.getValue(), streamTitle != null && streamTitle.length() > 0 ? streamTitle : title, description));
				}
			} else {
				for (String line : lines) {
					if (line.length() > 0 && !line.startsWith("#")) {
						streams.add(stream(url, line, title, description));
					}
				}
			}
			return streams;
		}

		/**
		 * A relative address is taken from the playlist file's own.
		 */
		private static AudioItem stream(URL base, String address, String title, String description) throws IOException {
			AudioItem.Builder itemBuilder = new AudioItem.Builder();
			itemBuilder.type = AudioItem.Type.LIVE_STREAM;
			itemBuilder.uri = address.contains("://") ? address : new URL(base, address).toString();
			itemBuilder.title = title;
			itemBuilder.description = description;
			return itemBuilder.build();
		}
	}
}
