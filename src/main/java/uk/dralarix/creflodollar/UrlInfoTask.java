package uk.dralarix.creflodollar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads the Shoutcast status page (/7.html) of a live stream's server: its listeners, bitrate
 * and current song.
 */
public class UrlInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface Callback
	{
		void onInfoReceived(ShoutcastInfo info);

		/**
		 * The url is the stream's address the task was given.
		 */
		void onError(String url);
	}

	/**
	 * The page is small; anything longer is not a status page.
	 */
	private static final int MAX_PAGE_LENGTH = 8192;

	private final Callback callback;
	private String url;

	public UrlInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URI stream = new URI(url.trim());
			// Without a port (-1) the page is asked on the scheme's own default port.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast servers send the stream itself, not the page, to clients that are not
			// browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			StringBuilder body = new StringBuilder();
			InputStream in = connection.getInputStream();
			try
			{
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1 && body.length() < MAX_PAGE_LENGTH)
				{
					body.append(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
			}
			return ShoutcastInfo.parse(body.toString());
		}
		catch (IOException | URISyntaxException | IllegalArgumentException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info != null)
		{
			callback.onInfoReceived(info);
		}
		else
		{
			callback.onError(url);
		}
	}
}
