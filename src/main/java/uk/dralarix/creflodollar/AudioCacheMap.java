package uk.dralarix.creflodollar;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. It holds at most its size in items: adding one more drops the
 * oldest, deletes that item's file and reports it through the eviction listener. The map is
 * written to and read from its manifest file with Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stands for "no cache yet"; AudioCacheService replaces it with a map of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface EvictionListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	transient CacheListener itemListener;
	transient EvictionListener evictionListener;

	public AudioCacheMap(int size, EvictionListener evictionListener) {
		this.size = size;
		this.evictionListener = evictionListener;
	}

	/**
	 * Reads a map from its manifest file.
	 */
	static AudioCacheMap readFrom(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return (AudioCacheMap) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the map to a temporary file first, so a failed write leaves the old manifest whole.
	 */
	void writeTo(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			out.writeObject(this);
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file.getName());
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Takes in copies of the other map's items whose keys this map does not hold yet.
	 */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (!items.containsKey(entry.getKey())) {
					CacheItem from = entry.getValue();
					CacheItem item = new CacheItem();
					item.downloaded = from.downloaded;
					item.state = from.state;
					item.filename = from.filename;
					item.progress = from.progress;
					items.put(entry.getKey(), item);
				}
			}
		}
		evictOverflow();
	}

	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the item has a file name, so a download for it has a place to go.
	 */
	public synchronized boolean isReady(String key) {
		CacheItem item = items.get(key);
		return item != null && item.filename != null && item.filename.length() > 0;
	}

	/**
	 * The item itself, or an empty one when the key is not cached.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getState(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.Status.NONE;
	}

	/**
	 * The item's file in the cache folder, or "" when it has none.
	 */
	public String getItemPath(String key) {
		String name = getItemName(key);
		return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	public synchronized String getItemName(String key) {
		CacheItem item = items.get(key);
		return (item != null && item.filename != null) ? item.filename : "";
	}

	/**
	 * The cache folder, on external storage when it is there and in the app's files otherwise.
	 */
	public String getDirectory() {
		Context context = ConnectivityUtil.context;
		File dir = context.getExternalFilesDir("audio_cache");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "audio_cache");
		}
		return dir.getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the URI that neither an existing file nor another
	 * item uses; "1_", "2_", ... is put in front of the name until it is free.
	 */
	public String newDownloadPath(String uri) {
		String name = URLUtil.guessFileName(uri, null, null);
		File dir = new File(getDirectory());
		File file = new File(dir, name);
		for (int i = 1; file.exists() || isNameTaken(uri, file.getName()); i++) {
			file = new File(dir, i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	private synchronized boolean isNameTaken(String uri, String name) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (name.equals(entry.getValue().filename) && !entry.getKey().equals(uri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the name of the item's file; the file is looked up in the cache folder.
	 */
	public void setPath(String key, String path) {
		synchronized (this) {
			itemFor(key).filename = new File(path).getName();
		}
		evictOverflow();
	}

	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = itemFor(key);
			changed = item.state != status;
			item.state = status;
		}
		evictOverflow();
		if (changed) {
			notifyStatus(key, status);
		}
	}

	/**
	 * Sets the status together with the progress it was reached at.
	 */
	public void setStatusAt(String key, int progress, CacheItem.Status status) {
		synchronized (this) {
			itemFor(key).progress = progress;
		}
		setStatus(key, status);
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			itemFor(key).progress = progress;
		}
		evictOverflow();
	}

	/**
	 * A change of the flag is reported to the item listener with the item's status.
	 */
	public void setDownloaded(String key, boolean downloaded) {
		boolean changed;
		CacheItem.Status status;
		synchronized (this) {
			CacheItem item = itemFor(key);
			changed = item.downloaded != downloaded;
			item.downloaded = downloaded;
			status = item.state;
		}
		evictOverflow();
		if (changed) {
			notifyStatus(key, status);
		}
	}

	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		CacheListener listener = itemListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Drops the oldest items beyond the size. Files are deleted outside the lock.
	 */
	private void evictOverflow() {
		ArrayList<String> keys = new ArrayList<>();
		ArrayList<String> paths = new ArrayList<>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
			while (items.size() > size && it.hasNext()) {
				Map.Entry<String, CacheItem> eldest = it.next();
				it.remove();
				keys.add(eldest.getKey());
				paths.add(eldest.getValue().filename);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			String name = paths.get(i);
			if (name != null && name.length() > 0) {
				File file = new File(getDirectory(), name);
				if (file.exists()) {
					boolean success = file.delete();
					EvictionListener listener = evictionListener;
					if (listener != null) {
						listener.onFileDeleted(keys.get(i), file.getAbsolutePath(), success);
					}
				}
			}
		}
	}
}
