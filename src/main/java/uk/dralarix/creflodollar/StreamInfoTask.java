/*
 * Reads one uri's tags on a background thread and hands them, or null when the source can't be
 * set, to the callback through deliver on the UI thread.
 */
package uk.dralarix.creflodollar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags from its address: a remote file or a file on the device.
 */
public class StreamInfoTask extends TrackInfoTask<String, String[]>
{
	private final Callback callback;

	public StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				// Web addresses use the overload taking request headers, here none.
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
		}
		catch (RuntimeException e)
		{
			// readTags is skipped on this path, so the retriever is released here; null becomes
			// onError.
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		deliver(callback, tags);
	}
}
