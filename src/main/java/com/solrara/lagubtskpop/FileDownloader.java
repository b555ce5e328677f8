/*
 * Requests are start intents with no action, carrying FROM_URI, TO_PATH and TIMESTAMP plus
 * optional header, type-filter and autoplay extras; IntentService runs them one after another on
 * its worker thread. A CANCEL intent is recorded in cancelTimes on the main thread as soon as it
 * arrives, and download() polls that map before connecting and between buffer reads. Every
 * broadcast copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from its request, which lets a
 * receiver tell downloads apart.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread,
 * through the temp file AudioCacheMap.createTempFilePath() names. Each step is a local broadcast.
 */
public class FileDownloader extends IntentService {

    /**
     * Milliseconds between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 250L;

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    private LocalBroadcastManager broadcastManager;
    /**
     * The TIMESTAMP of the last CANCEL of each URI. A download requested at or before that time
     * is cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name given to super names the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate() because the service's Context is not attached while the constructor
        // runs; every broadcast below goes through this instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is seen here, on the main thread, so it reaches the download that is running. It is
     * still queued, and onHandleIntent() passes over it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP uses its time of arrival, so it covers every request stamped
        // up to now; a later cancel of the same URI replaces the stored time.
        if ((intent != null) && "com.solrara.lagubtskpop.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
            if (fromURI != null) {
                cancelTimes.put(fromURI, intent.getLongExtra("com.solrara.lagubtskpop.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are downloads, so queued CANCEL intents, and any other action,
        // are dropped here without a broadcast.
        if ((intent != null) && (intent.getAction() == null)) {
            download(intent);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelTime = cancelTimes.get(fromURI);
        // Example: a cancel stamped 1500 stops requests stamped 1000 or 1500 but not a later one
        // stamped 2000. A request without TIMESTAMP counts as 0, so any recorded cancel of its URI
        // stops it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * A broadcast of FileDownloader.broadcast.name about the download that request asked for.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent broadcast = new Intent("com.solrara.lagubtskpop.FileDownloader.broadcast." + name);
        // Filter matching requires every category of an intent to be listed in the filter, so a
        // receiver's filter must include CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solrara.lagubtskpop.extra.FROM_URI",
                request.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI"));
        broadcast.putExtra("com.solrara.lagubtskpop.extra.TO_PATH",
                request.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH"));
        broadcast.putExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progressIntent = createBroadcast("PROGRESS", request);
        progressIntent.putExtra("com.solrara.lagubtskpop.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.solrara.lagubtskpop.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Ends in DOWNLOADED, CANCELLED or ERROR. The temp file is moved to TO_PATH only when the
     * whole body has been read, and is deleted otherwise.
     */
    private void download(Intent request) {
        String fromURI = request.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
        String toPath = request.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.solrara.lagubtskpop.extra.TIMESTAMP", 0L);
        // Checked before connecting, so a request cancelled while queued opens no connection and
        // creates no temp file.
        if (isCancelled(fromURI, timestamp)) {
            broadcastManager.sendBroadcast(createBroadcast("CANCELLED", request));
            return;
        }
        // Built before the try so the catch block can delete the temp file whichever step failed.
        File tempFile = new File(AudioCacheMap.createTempFilePath(fromURI));
        URLConnection connection = null;
        try {
            connection = new URL(fromURI).openConnection();
            // Request headers must be set before getResponseCode() below opens the connection;
            // setting them afterwards throws IllegalStateException.
            String accept = request.getStringExtra("com.solrara.lagubtskpop.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only the hundreds digit is checked: 200 and 206 pass, while 304 and 404 become an
            // ERROR carrying the code and message. Non-HTTP connections skip the check.
            if ((connection instanceof HttpURLConnection) &&
                    (((HttpURLConnection) connection).getResponseCode() / 100 != 2)) {
                throw new IOException(((HttpURLConnection) connection).getResponseCode() + " " +
                        ((HttpURLConnection) connection).getResponseMessage() + ": " + fromURI);
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                    "com.solrara.lagubtskpop.extra.UNACCEPTABLE_MIME_TYPES");
            // The base type is lower-cased before the lookup, so listed types only match when
            // written in lower case: "text/html" matches a "Text/HTML" header, "Text/HTML" in the
            // list matches nothing.
            if ((contentType != null) && (unacceptable != null) &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromURI);
            }
            // getContentLength() gives -1 when the length is unknown, and that -1 is what PROGRESS
            // broadcasts then carry as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            // Sent only after the status and type checks pass, so a rejected response goes
            // straight to ERROR.
            broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", request));

            tempFile.getParentFile().mkdirs();
            long progressBytes = 0L;
            long lastProgressTime = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one
                // 8192-byte buffer, or once a blocked read returns.
                while (!isCancelled(fromURI, timestamp) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Throttles PROGRESS to one per PROGRESS_INTERVAL: with a read every 10 ms,
                    // roughly every 25th read sends one.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel during the loop leaves a partial temp file, which is removed here and never
            // reaches TO_PATH.
            if (isCancelled(fromURI, timestamp)) {
                tempFile.delete();
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", request));
                return;
            }
            // A final PROGRESS with the full byte count is always sent, since the throttled ones
            // may have skipped the end.
            broadcastProgress(request, progressBytes, totalBytes);
            // renameTo() can fail, for example when the target directory cannot be written; the
            // resulting IOException deletes the temp file and sends ERROR.
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
            Intent downloadedIntent = createBroadcast("DOWNLOADED", request);
            // AUTOPLAY and AUTOPLAY_INTENT are passed through from the request unchanged, as false
            // and null when it had none.
            downloadedIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY",
                    request.getBooleanExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT");
            downloadedIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT", autoplayIntent);
            broadcastManager.sendBroadcast(downloadedIntent);
        } catch (IOException ex) {
            // Every IOException, whether from connecting, the checks, reading, closing or moving,
            // ends here, and its message becomes ERROR_MESSAGE.
            tempFile.delete();
            Intent errorIntent = createBroadcast("ERROR", request);
            errorIntent.putExtra("com.solrara.lagubtskpop.extra.ERROR_MESSAGE", ex.getMessage());
            broadcastManager.sendBroadcast(errorIntent);
        } finally {
            // Runs on every outcome inside the try, including the return after a cancel
            // mid-download.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
