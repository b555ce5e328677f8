/*
 * Marks one track as downloaded in a named cache file. It uses the map registered under
 * AUDIO_CACHE_FILENAME if there is one; if not, it loads the file with AudioCacheLoader.load() or,
 * when the file doesn't exist, starts an empty map. It then sets the item's saved flag and the
 * DOWNLOADED state and writes the whole map back with AudioCacheSaver.save(). A local broadcast
 * always carries KEY, plus PATH and the autoplay extras on success.
 */
package com.solrara.lagubtskpop;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one in use: SET_DOWNLOADED marks KEY as
 * downloaded in the map registered under AUDIO_CACHE_FILENAME, or else in that file, and saves it.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares AudioCacheSaver's foreground notification.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast.
        if ((intent != null) && "com.solrara.lagubtskpop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.solrara.lagubtskpop.extra.KEY");
            // Starts as the ERROR broadcast; its action changes to SAVED only after save()
            // returns, so an IOException from any step before that sends ERROR with only KEY.
            Intent resultIntent = new Intent("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.ERROR");
            try {
                // A registered map is changed in place, so holders of that map see the new state
                // too; a loaded map exists only for this save.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException ex) {
                        // A missing file is not an error: a new map is filled and saved, which
                        // creates the file.
                        map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                // setSaved creates the item if it is missing; if the map already holds
                // getMaxCacheSize() items, this may evict the eldest and delete its file.
                map.setSaved(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);

                resultIntent.setAction("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtra("com.solrara.lagubtskpop.extra.PATH",
                        intent.getStringExtra("com.solrara.lagubtskpop.extra.PATH"));
                resultIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", false));
                // The PendingIntent is passed on unchanged, and is null if the request had none.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT");
                resultIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.solrara.lagubtskpop.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }
}
