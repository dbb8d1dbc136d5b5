package uk.dralarix.creflodollar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP GETs for FileDownloader.
 */
final class HttpFetcher {

    /**
     * Hears how a transfer goes, and can stop it.
     */
    interface TransferListener {
        /** The number of bytes between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpFetcher() {
    }

    /**
     * Opens a GET and follows up to five redirects, also between http and https, which
     * HttpURLConnection does not follow by itself. An answer of 400 or more throws.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        for (int redirects = 0; ; redirects++) {
            URLConnection opened = new URL(url).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                connection.disconnect();
                url = new URL(new URL(url), location).toString();
            } else if (code >= 400) {
                connection.disconnect();
                throw new FileNotFoundException("HTTP " + code + ": " + url);
            } else {
                return connection;
            }
        }
    }

    /**
     * True when the answer's media type, without its parameters, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to the file. The total is set from its length (0 when unknown),
     * and progress is reported each time another getBufferSize() bytes have arrived. A true from
     * onProgress stops the transfer. A stopped or failed transfer deletes the partial file.
     */
    static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener)
            throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[8192];
            long received = 0;
            long nextReport = listener.getBufferSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                received += count;
                if (received >= nextReport) {
                    if (listener.onProgress(received)) {
                        return;
                    }
                    nextReport = received + listener.getBufferSize();
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
