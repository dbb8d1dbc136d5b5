/*
 * Describes one playable entry (address, text, tags and type) that is passed between components as
 * a Parcelable. Two comparisons exist: equals matches field by field, while isSameItem matches
 * only the normalized address, ignoring case, so the same track with another title still matches.
 * Other helpers sort the address into asset, remote or downloadable.
 */
package uk.dralarix.creflodollar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track or stream of a playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The names of these constants are the values of the track types resource array.
	 */
	public enum Type {
		/**
		 * The parceled form stores name(), and Enum.valueOf throws on a name it does not know, so
		 * renaming a constant breaks items read back from a parcel.
		 */
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Album, artist and year are not set here and stay null in the built item.
	 */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			// Reads must follow the exact order writeToParcel writes: uri, title, description,
			// album, artist, year, then the type's name.
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			item.type = typeName != null ? Type.valueOf(typeName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	/**
	 * An item with empty text that matches no track.
	 */
	public static AudioItem empty() {
		AudioItem item = new AudioItem();
		item.uri = "";
		item.title = "";
		item.description = "";
		item.type = Type.FILE;
		return item;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		if (uri == null) {
			return false;
		}
		String lower = uri.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isDownloadable() {
		// A remote item with no type counts as downloadable; of remote items, only live streams
		// are left out.
		return isRemote() && (type == null || !type.isLive());
	}

	/**
	 * Trims the uri and drops a "file://" scheme and trailing slashes, so that two spellings of
	 * the same address compare equal (ignoring case). Null stays null.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String normalized = uri.trim();
		if (normalized.regionMatches(true, 0, "file://", 0, 7)) {
			normalized = normalized.substring(7);
		}
		// The length check keeps a lone "/" as it is, while "a//" becomes "a".
		while (normalized.length() > 1 && normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * True when both are null, or both point at the same address.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		String uriA = normalizeUri(a.uri);
		String uriB = normalizeUri(b.uri);
		return uriA == null ? uriB == null : uriA.equalsIgnoreCase(uriB);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Compares every field, so the same address with another title is unequal; hashCode covers
		// the same fields.
		return EqualityUtil.areEqual(uri, other.uri) && EqualityUtil.areEqual(title, other.title)
				&& EqualityUtil.areEqual(description, other.description) && EqualityUtil.areEqual(album, other.album)
				&& EqualityUtil.areEqual(artist, other.artist) && EqualityUtil.areEqual(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, album, artist, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// Must stay in step with CREATOR's read order; a new field goes in the same place in both.
		dest.writeString(type != null ? type.name() : null);
	}
}
