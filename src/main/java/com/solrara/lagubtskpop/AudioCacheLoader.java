/*
 * Loads a saved cache map in the background and reports how it went. onHandleIntent reads FILENAME
 * through load(), hands the map to AudioCacheService.registerCacheMap and sends a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. load() takes a Context rather than using
 * the service, which lets AudioCacheUpdater call it directly. The MERGE_AND_DELETE flag is not
 * acted on here: it is copied from the request to the broadcast for the receiver to act on.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name
 * and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't.
 */
public class AudioCacheLoader extends IntentService {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the app's private file filename, which AudioCacheSaver.save() wrote.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map gets AudioCacheService.getMaxCacheSize() as its cap and no delete listener, so
        // while read() adds items, any beyond the cap are evicted and their saved files deleted
        // with no notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            // The stream is closed in finally, so a failed read or deserialization doesn't leak
            // it; the exception still reaches the caller.
            in.close();
        }
        return map;
    }

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
            // Starts as ERROR so that any IOException other than FileNotFoundException, including
            // a bad stream that read() wraps, is reported as ERROR.
            String result = "ERROR";
            try {
                // registerCacheMap is reached only if load() returned, so a failed load registers
                // nothing.
                AudioCacheService.registerCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The outcome is the last segment of the action, for example the suffix LOADED; the
            // FILENAME extra lets a receiver match the reply to its own request.
            Intent resultIntent = new Intent("com.solrara.lagubtskpop.AudioCacheLoader.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", filename);
            resultIntent.putExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE", false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }
}
