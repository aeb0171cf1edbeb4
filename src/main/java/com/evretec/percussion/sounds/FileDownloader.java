package com.evretec.percussion.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is an IntentService subclass that downloads files
 * via Http(s).
 */
public class FileDownloader extends IntentService {
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so volatile keeps each side's writes visible to the other.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Null until the first download starts; a new listener replaces it for each download.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Construct the FileDownloader intent service.
     */
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager to send broadcasts back to the activity
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Setting the cancelled fields asks the current download to stop
        cancelled = true;
        // No download has started yet if this is still null.
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Intercept special commands sent to the service by the activity.
     * Every incoming intent passes through here; intents that are not cancel
     * commands continue with the default processing.
     *
     * @param startIntent is intent created by the client to trigger the service.
     * @param flags are additional options related to the request.
     * @param startId is a unique integer used by the system to represent the request.
     *
     * @return the result of the default processing.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // If we find the cancel action in the intent we handle it here:
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (action != null && action.equals("com.evretec.percussion.sounds.FileDownloader.action.CANCEL")) {
                // Cancel the download
                String cancelUri = startIntent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
                long cancelTimestamp = startIntent.getLongExtra("com.evretec.percussion.sounds.extra.TIMESTAMP", 0L);
                // A zero timestamp on either side matches anything. Otherwise the cancel must not
                // be older than the running request: running 1000, cancel 900 is ignored, cancel
                // 1000 or 1200 is honoured.
                boolean matchesTimestamp = (cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp);
                // A missing URI cancels whatever is running. An empty URI cancels nothing. Any
                // other URI must equal the running one.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && matchesTimestamp)) {
                    // Cancel current download
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Send cancel confirmation
                    broadcastCancelled(fromUri, startIntent);

                    // The service goes on with the downloads queued behind this one, and stops
                    // itself once its queue is empty.
                }
            }
        }

        // Continue with the default processing
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Handle all incoming intents except for cancel commands handled by onStartCommand()
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel command reaches the queue too, after onStartCommand has handled it
        if ("com.evretec.percussion.sounds.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // A cancel of an earlier download doesn't carry over to this one
        cancelled = false;

        // Get the task definition from the intent extra
        fromUri = intent.getStringExtra("com.evretec.percussion.sounds.extra.FROM_URI");
        // A request without a timestamp stores 0, which any later cancel matches.
        timestamp = intent.getLongExtra("com.evretec.percussion.sounds.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.evretec.percussion.sounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evretec.percussion.sounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evretec.percussion.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra("com.evretec.percussion.sounds.extra.OVERWRITE", true);

        // Make sure we have the source and destination paths
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file
        File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If the download was cancelled, report the cancellation instead
        if (cancelled) {
            // Cancellation takes precedence over completion, even if the file was fully written.
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Report download result
        if (outFile != null)
            broadcastCompleted(fromUri, outFile.getAbsolutePath(), intent);
    }

    /**
     * Download a file
     *
     * @param fromUri is the full http(s):// URI of the file to download.
     * @param toPath is the local path where to store the downloaded file
     *               or the local folder to put the file into.
     * @param acceptHeader an http "Accept:" header to use for the download.
     * @param unacceptableMimeTypes is a set of mime types that are not accepted for the download.
     * @param overwrite indicates if existing files should be overwritten or not. If you set this to
     *                  false and there is an existing file it will be returned immediately.
     * @param intent is the transport to pass back to the caller
     *
     * @return a File object representing the local file on disk or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        // Form the output file
        File outFile = new File(toPath);

        // If given a folder we need to determine the output filename
        if (outFile.isDirectory()) {
            // Derives a file name from the URI when the target is a folder. The exception below is
            // not an IOException, so the catch further down does not handle it.
            String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            // The file in the folder that the download is saved to
            outFile = new File(outFile, guessedName);
        }

        // Save time if re-downloading or overwriting is not required
        if (!overwrite && outFile.exists())
            return outFile;

        // Keep the WiFi connection awake during the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        // Ask for or acquire the lock
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download continues without the Wi-Fi lock.
                    e.printStackTrace();
                }
            }

            // Send the first broadcast
            String toFilePath = outFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Download now, reporting progress to the listener
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            // Null tells onHandleIntent not to report completion, because the error has been
            // broadcast here.
            outFile = null;
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Releases only if acquire succeeded, because acquire may have thrown above.
            if (wifiLock != null)
                if (wifiLock.isHeld())
                    wifiLock.release();
        }

        return outFile;
    }

    /**
     * Report the status of the download is "completed"
     *
     * @param fromUri is the full http(s):// source path of the downloaded file.
     * @param toPath is the full path to the local destination file.
     * @param intent is the transport to pass back to the caller
     *
     */
    private void broadcastCompleted(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Report the status of the download is "cancelled" (and is going to be stopped)
     *
     * @param fromUri is the full http(s):// source path of the downloaded file.
     * @param intent is the transport to pass back to the caller
     *
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Report the status of the download is "error"
     *
     * @param fromUri is the full http(s):// source path of the downloaded file.
     * @param errorMessage describes the problem
     * @param intent is the transport to pass back to the caller
     *
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.percussion.sounds.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * DownloadProgressListener receives progress events from the download and broadcasts them
     * while the download is not cancelled.
     *
     */
    final class DownloadProgressListener implements Downloader.ProgressCallback {
        /**
         * Holds one download's URI and request intent for every progress broadcast.
         */
        private String fromUri;
        private long totalBytes;
        private Intent baseIntent;
        /**
         * Set from onStartCommand and onDestroy on the main thread while the download runs on the
         * worker thread.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            baseIntent = intent;
        }

        // Chunk 5% at a time but min of 2MB
        @Override
        public final int getChunkSize() {
            // Uses 5% of the total, but never less than 2097152 bytes (2 MiB). For 100 MiB the
            // chunk is 5242880 bytes; for 10 MiB it falls back to 2097152. Before the total is
            // known it is 0, which also gives 2 MiB.
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        // Returns true if canceled
        @Override
        public final boolean onProgress(long bytes) {
            // If not canceled, update the UI
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.evretec.percussion.sounds.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null)
                    broadcastIntent.putExtras(baseIntent.getExtras());
                broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.PROGRESS_BYTES", bytes);
                // Still 0 if the total size has not been reported yet.
                broadcastIntent.putExtra("com.evretec.percussion.sounds.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Once cancelled, progress broadcasts stop, and true is returned on every later call.
            return cancelled;
        }

        // Set the total bytes to base percentage on
        @Override
        public final void setTotalBytes(long fullSize) {
            totalBytes = fullSize;
        }
    }
}
