/*
 * fetch() turns a path or URL into a readable local file and reports it to a ResultCallback on the
 * calling thread, then returns whether it succeeded. PlayerActivity runs it on a worker thread
 * because a download blocks until the whole body is written. The callback gets one of onResult()
 * or onError(), never both.
 */
package com.solrara.lagubtskpop;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track readable as a local file: a local path is used as it is, an http(s) URL is
 * downloaded to the app's cache directory. Call it off the main thread.
 */
public class Fetcher {

    public interface ResultCallback {
        void onResult(FetchResult result);

        /**
         * @param path      the path or URL that could not be fetched.
         * @param errorType ERROR_NOT_READABLE or ERROR_NOT_DOWNLOADED.
         */
        void onError(String path, int errorType);
    }

    /**
     * A local file that is missing or can't be read.
     */
    static final int ERROR_NOT_READABLE = -1;
    /**
     * A URL that could not be downloaded.
     */
    static final int ERROR_NOT_DOWNLOADED = -3;

    private final File cacheDir;

    public Fetcher(Context context) {
        this.cacheDir = context.getCacheDir();
    }

    /**
     * Hands the result or the error to callback. Returns false when the fetch failed.
     */
    public boolean fetch(String path, ResultCallback callback) {
        File file = new File(path);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // The name depends only on the URL's hash code, so fetching the same URL again
            // overwrites the same cache file; a hash of 255, for example, gives track-ff.
            file = new File(cacheDir, "track-" + Integer.toHexString(path.hashCode()));
            try {
                InputStream in = new URL(path).openStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException ex) {
                // A malformed URL also lands here, since MalformedURLException is an IOException,
                // and so is reported as ERROR_NOT_DOWNLOADED.
                callback.onError(path, ERROR_NOT_DOWNLOADED);
                return false;
            }
        } else if (!file.canRead()) {
            callback.onError(path, ERROR_NOT_READABLE);
            return false;
        }
        // A downloaded file is reported by its cache path, a local one by the path as given.
        callback.onResult(new FetchResult(file.getPath()));
        return true;
    }
}
