/*
 * Downloads one URL per queued intent into a file and reports each stage as a local broadcast
 * (downloading, progress, downloaded, error, cancelled), each carrying the request intent's
 * extras. onHandleIntent runs on the worker thread: it copies the request's URI and timestamp into
 * volatile fields, then calls downloadFile, which holds a Wi-Fi lock while HttpFetcher streams the
 * body into the file through a ProgressReporter. Cancel intents are acted on in onStartCommand on
 * the main thread by raising the cancelled flags on the service and the current reporter. The
 * worker sees those flags in onProgress and again after downloadFile returns.
 */
package uk.dralarix.creflodollar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any intent arrives; every broadcast goes through it, so
     * they stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile;
     * a cancel request's URI must equal it.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, 0 when absent; onStartCommand compares a cancel's
     * timestamp against it.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * The listener for the download under way, replaced for each download so that cancel paths can
     * raise its flag and stop the stream.
     */
    ProgressReporter transfer;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null if either fromUri or toPath is null, and also on an IOException after sending
     * an error broadcast. Otherwise it returns the target file, including when an existing file
     * was kept or no connection was opened.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                     Collection<String> unacceptableMimeTypes,
                                     boolean overwrite, Intent originalIntent) {

        File toFile = null;

        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);

            // A directory target takes a name guessed from the URL, so a URL ending in
            // /files/report.pdf would land as report.pdf inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // This is not an IOException, so the handler below does not catch it and it
                    // leaves onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    toFile = new File(toFile, filename);
                }
            }

            // When overwrite is false and the file already exists, no request is made, yet the
            // file is still returned as the result.
            if (overwrite || !toFile.exists()) {
                // Keep Wi-Fi awake for the duration of the download
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (lock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock.
                        lock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilePath = toFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null)
                        intent.putExtras(originalIntent.getExtras());
                    intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
                    intent.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", toFilePath);
                    // Sent before the connection opens, so listeners get DOWNLOADING even when the
                    // fetch then fails.
                    broadcastManager.sendBroadcast(intent);

                    // Kept in the field so that onStartCommand and onDestroy can reach it; the
                    // local copy is what HttpFetcher uses.
                    transfer = new ProgressReporter(fromUri, new Intent(originalIntent));
                    ProgressReporter reporter = transfer;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A listed content type becomes a FileNotFoundException, which is an
                        // IOException, so it takes the same error-broadcast path as a network
                        // failure.
                        if (unacceptableMimeTypes != null && HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpFetcher.downloadToFile(connection, toFile, reporter);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    return null;
                } finally {
                    // Runs on every exit, including the IOException return and an uncaught
                    // exception.
                    if (lock != null) {
                        if (lock.isHeld()) {
                            lock.release();
                        }
                    }
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.creflodollar.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As in the other broadcasts, the request's extras are copied first, so the FROM_URI and
     * ERROR_MESSAGE put afterwards replace any extras with those names.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.creflodollar.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.creflodollar.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running stream at its next progress callback, because onProgress then returns
        // true.
        cancelled = true;
        if (transfer != null)
            transfer.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; in the queue it only passes through, so it
        // leaves the running download's fields alone.
        if ("uk.dralarix.creflodollar.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
        timestamp = intent.getLongExtra("uk.dralarix.creflodollar.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("uk.dralarix.creflodollar.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("uk.dralarix.creflodollar.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("uk.dralarix.creflodollar.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("uk.dralarix.creflodollar.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // Sent with whatever fromUri holds, which may be null.
            broadcastError(
                    fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // The cancel check comes first, so a cancel during the download yields CANCELLED even
            // when a file came back. A null result means the error was already broadcast, so
            // nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String path = downloadedFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("uk.dralarix.creflodollar.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
                broadcast.putExtra("uk.dralarix.creflodollar.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("uk.dralarix.creflodollar.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("uk.dralarix.creflodollar.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("uk.dralarix.creflodollar.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download is ignored
                    boolean timestampValid = true;
                    // Each side's 0 means no timestamp, which skips the check. With a current
                    // timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or 1200 is
                    // accepted.
                    if (cancelTimestamp != 0 && timestamp != 0) {
                        timestampValid = cancelTimestamp >= timestamp;
                    }
                    // A null URI cancels whatever is running, and an empty URI never matches.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampValid))
                    {
                        cancelled = true;
                        if (transfer != null)
                            transfer.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // Ending the service also leads to onDestroy, which sets the same flags.
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * HttpFetcher's callback for one transfer: it learns the total size, sets the read buffer
     * size, and gets PROGRESS broadcasts plus a stop signal back from onProgress.
     */
    final class ProgressReporter implements HttpFetcher.TransferListener {

        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 500,000 and so falls back to
            // 2,097,152, as does a total still at 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        // Returns true when the transfer should be aborted
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("uk.dralarix.creflodollar.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("uk.dralarix.creflodollar.extra.FROM_URI", fromUri);
                intent.putExtra("uk.dralarix.creflodollar.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("uk.dralarix.creflodollar.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until HttpFetcher calls this, and PROGRESS broadcasts carry 0 until then.
            this.totalBytes = totalBytes;
        }
    }
}
