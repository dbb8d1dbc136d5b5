package uk.dralarix.creflodollar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's details in the background for the track info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface Callback
	{
		void onTrackInfo(String title, String album, String artist, String year);

		void onError();
	}

	/**
	 * Reads title, album, artist and year from a retriever whose source is set, then releases
	 * it.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
		}
		finally
		{
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tags from readTags go to onTrackInfo; null, a source that could not be read, to onError.
	 */
	static void deliver(Callback callback, String[] tags)
	{
		if (tags != null)
		{
			callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		}
		else
		{
			callback.onError();
		}
	}
}
