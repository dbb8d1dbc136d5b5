/*
 * Opens the asset's descriptor range in a MediaMetadataRetriever, reads its tags and passes them
 * to deliver with the callback; a source the retriever rejects gives null instead.
 */
package uk.dralarix.creflodollar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags from an asset of the app.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
	private final Callback callback;

	public AssetInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the asset's slice of the package file is read, through its start offset and
			// length.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}
		catch (RuntimeException e)
		{
			release(retriever);
			return null;
		}
		finally
		{
			// The descriptor is closed on both paths, since the retriever needs it only while the
			// data source is set.
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		deliver(callback, tags);
	}
}
