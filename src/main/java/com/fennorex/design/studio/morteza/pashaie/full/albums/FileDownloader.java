/*
 * Downloads one URL per queued intent to a file on the service's worker thread and reports each
 * stage as a broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onHandleIntent reads the extras and calls downloadFile. downloadFile holds a wifi lock, checks
 * the content type through HttpHelper, and streams the body with a ProgressReporter as the
 * listener. Cancellation comes in through onStartCommand or onDestroy on the main thread. It sets
 * the shared volatile flag and the current reporter's flag, which onProgress hands back to
 * HttpHelper.download.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download; the main thread reads it to pass a cancel on to the download
     * that is running.
     */
    ProgressReporter progressReporter;
    /**
     * Source URI of the intent being handled; written on the worker thread and compared on the
     * main thread by CANCEL, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Set from the main thread and read on the worker thread; onHandleIntent checks it after
     * downloadFile returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the existing file when overwriting is off, the written file on success, or null when
     * an argument is null or an IOException occurred (after an ERROR broadcast);
     * IllegalArgumentException is not caught here.
     */
    private File downloadFile(String spec, String saveTo, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwriteExisting) {
        if (spec != null && saveTo != null) {
            File f = new File(saveTo);
            // If saveTo is just a folder, we'll need to set filename
            if (f.isDirectory()) {
                // Derives the name from the URL, e.g. a URL ending in "/track.mp3" yields
                // "track.mp3".
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, filename);
            }
            // Keep an existing file unless overwriting
            if (!overwriteExisting && f.exists()) {
                return f;
            }
            // Acquire wifi lock
            WifiManager.WifiLock wifiLock = ((WifiManager) this.getSystemService(WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                // Get wifi lock if possible
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Announce that the download has started
                final String toPath = f.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.example.albums.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.albums.extra.FROM_URI", spec);
                intent.putExtra("com.example.albums.extra.TO_PATH", toPath);
                sendBroadcast(intent);
                // Download file
                progressReporter = new ProgressReporter(spec);
                // Copies the service flag so a cancel that arrived before the reporter existed
                // still stops this download.
                progressReporter.cancelled = cancelled;
                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so a rejected content type falls
                    // into the catch below and becomes an ERROR broadcast.
                    if (unacceptableContentTypes != null && HttpHelper.hasContentType(connection, unacceptableContentTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.download(connection, f, progressReporter);
                }
                // Completed
                return f;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(spec, ioe.getMessage());
            } finally {
                // Release wifi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String currentUri) {
        Intent intent = new Intent();
        intent.setAction("com.example.albums.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.example.albums.extra.FROM_URI", currentUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String spec, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.albums.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.albums.extra.FROM_URI", spec);
        intent.putExtra("com.example.albums.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Flags the in-flight download so its next onProgress call returns true.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.example.albums.extra.FROM_URI");
        final String saveTo = intent.getStringExtra("com.example.albums.extra.TO_PATH");
        final String contentTypeHint = intent.getStringExtra("com.example.albums.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.example.albums.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwriteExisting = intent.getBooleanExtra("com.example.albums.extra.OVERWRITE", true);
        if (currentUri != null && saveTo != null) {
            File resultFile = downloadFile(currentUri, saveTo, contentTypeHint, unacceptableContentTypes, overwriteExisting);
            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file came back.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (resultFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.example.albums.extra.AUTOPLAY", false);
                final String fromUri = currentUri;
                final String toPath = resultFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.albums.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.albums.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.example.albums.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.example.albums.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            }
        } else {
            // Missing FROM_URI or TO_PATH; currentUri may be null in this broadcast.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.example.albums.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.example.albums.extra.FROM_URI");
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                        cancelled = true;
                        if (progressReporter != null) progressReporter.cancelled = true;
                        broadcastCancelled(currentUri);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener for one download; its cancelled flag is the value returned to HttpHelper on each
     * progress call.
     */
    private final class ProgressReporter implements HttpHelper.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private long downloadedBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.albums.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.albums.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.albums.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.example.albums.extra.TOTAL_BYTES", downloadedBytes);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onBytesDownloaded(long bytes) {
            // Running sum, e.g. chunks of 4096 then 1024 give 5120.
            downloadedBytes += bytes;
        }
    }
}
