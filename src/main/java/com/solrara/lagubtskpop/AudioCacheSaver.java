/*
 * Writes a registered cache map to storage off the main thread. onStartCommand first brings the
 * service to the foreground, then IntentService hands each request to onHandleIntent on its worker
 * thread. That looks the map up with AudioCacheService.getCacheMap, writes it with save() and
 * reports the outcome as a local broadcast. save() and startForeground() are static so
 * AudioCacheUpdater reuses them. A missing map and a failed write both end in ERROR.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Writes map to the app's private file filename.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Closed even when write throws; the exception still reaches the caller.
            out.close();
        }
    }

    /**
     * Puts a service started with startForegroundService() into the foreground, in the channel
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // AudioCacheSaver and AudioCacheUpdater both use this id, so they share one notification
        // rather than showing two.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request before the intent is queued, so the service is in the
        // foreground within the time startForegroundService allows, before any work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String result = "ERROR";
            // A null map means nothing is registered under filename; no file is written and the
            // result stays ERROR.
            if (map != null) {
                try {
                    save(this, filename, map);
                    result = "SAVED";
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The action ends in SAVED or ERROR; FILENAME is echoed so receivers can tell replies
            // apart.
            Intent resultIntent = new Intent("com.solrara.lagubtskpop.AudioCacheSaver.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }
}
