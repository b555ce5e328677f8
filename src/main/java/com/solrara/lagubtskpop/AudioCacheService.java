package com.solrara.lagubtskpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this service itself through the binder, so the public methods below are called
 * directly on it, on the same thread as the receivers.
 */
public class AudioCacheService extends Service implements CacheManager {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Every AudioCacheMap built in this class gets this same value, so changing it affects maps
     * created afterwards, not ones already registered in the static registry.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * A null map removes the entry for the path and a non-null one replaces any map already held
     * under it; a null or empty path is ignored. The registry is static, so entries outlive a
     * single service instance for the life of the process.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void registerCacheMap(String path, AudioCacheMap cacheMap) {
        if ((path != null) && (path.length() > 0)) {
            if (cacheMaps == null) {
                // Created lazily on the first registration; ConcurrentHashMap rejects null keys
                // and values, which the path and map checks around it keep out.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(path, cacheMap);
                } else {
                    cacheMaps.remove(path);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, before anything was ever registered, or when no map
     * is held under the path.
     */
    @SuppressWarnings("WeakerAccess")
    public static AudioCacheMap getCacheMap(String path) {
        AudioCacheMap result = null;
        if ((path != null) && (path.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(path);
        }
        return result;
    }

    /**
     * Records in the service's private preferences file that a cache file should not be merged
     * again; requestMergeAndDelete reads the same "notfound_" + filename key and skips the merge
     * when it is true. A null or empty filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        // Mark that the cache file doesn't exist
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply() writes the flag to disk in the background, while the in-memory
                    // preferences see it at once.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    LocalBroadcastManager broadcastManager;

    /**
     * Counts foreground downloads started by showForegroundNotification; each completion, cancel
     * or error for a pending key takes one off, and reaching zero clamps it at zero, saves if
     * changed and removes the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * The map every accessor and setter acts on; replaced when switching or merging caches and set
     * to null in onDestroy, after which accessors return empty defaults.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name under which the active map is saved and loaded; empty until switchCacheKey names it,
     * and used as the default file name for save and load commands without one.
     */
    private String currentCacheKey = "";
    /**
     * Name of a cache file whose load waits for the running save; any save outcome loads it, and
     * loadCacheFile clears it once a load for that name starts.
     */
    private String pendingCacheKey = "";
    /**
     * Keys whose download is queued or running; null rather than empty, recreated by
     * addPendingDownload and set back to null whenever the last key is removed.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and new downloads change the same foreground
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds of the last item status change, load or merge; compared with
     * lastSaveTime to tell whether the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Set only from savingStartTime when a save succeeds; stays zero until then, so any change
     * makes the map count as unsaved.
     */
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty when none; startSaver refuses a second save of the
     * same name and the saver receiver acts only on broadcasts for this name.
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds when the current save was started; a change after it is unsaved.
     */
    private long savingStartTime;
    /**
     * When non-null, receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalStatusListener;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; loadCacheFile drops a repeat request for it and the
     * loader receiver acts on cancel and error only for this name.
     */
    private String loadingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Installed on every map this service creates or adopts, so file deletions reported by a map
     * become DELETED broadcasts, or ERROR broadcasts carrying a localized message with the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Installed on every map this service creates or adopts; each status change stamps
     * lastChangeTime, which keeps hasUnsavedChanges true until a save started after the change
     * succeeds.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent rather than the enum, so receivers can rebuild it with
            // CacheItem.State.valueOf.
            statusIntent.putExtra("com.solrara.lagubtskpop.extra.STATUS", status.name());
            statusIntent.putExtra("com.solrara.lagubtskpop.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            // Runs after the broadcast, so an external listener sees the change in the same order
            // as local receivers.
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    // --------------------------------------------------------------------------------------------
    // Base overrides
    // --------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public AudioCacheService() {
        // The map exists from construction, so cacheMap is non-null before onCreate; the status
        // listener is attached there, not here.
        this.cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), cacheDeleteListener);
    }

    /**
     * Service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver registration or broadcast below, since every send and
        // register in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Used by the PROGRESS handler to replace the foreground notification in place.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the id "audio_cache" must match
        // the id getNotificationBuilder passes, or the notification would not be shown on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Create the cache if it doesn't already exist
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            // EMPTY_MAP is compared by identity; a shared empty map is replaced by a new, writable
            // one owned by this service.
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), cacheDeleteListener);
        }
        // Attached here rather than in the constructor because the listener broadcasts through
        // broadcastManager, which only exists from onCreate on.
        cacheMap.statusListener = statusListener;

        // Register for file downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;
            // Each receiver registers for every action its helper service broadcasts, and each
            // null check keeps a receiver from being registered twice.
            intentFilter = new IntentFilter("com.solrara.lagubtskpop.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solrara.lagubtskpop.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solrara.lagubtskpop.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solrara.lagubtskpop.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solrara.lagubtskpop.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Download events for any cache name arrive here; the receiver itself decides
                // whether they concern the current map.
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register for Audio cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so the first save of any name is not mistaken for a
                // repeat.
                savingFileName = "";
            }
        }

        // Register for Audio cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared on registration so the first load of any name is not mistaken for a
                // repeat.
                loadingFileName = "";
            }
        }

        // Register for Audio cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter;
            // The updater reports downloads it has written into cache files other than the current
            // one.
            intentFilter = new IntentFilter("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast arriving during teardown can touch the
        // map; the save follows, then the map's listeners are detached and the reference dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was cleared just above, so this save starts even when a save of the same
        // name is still running, and it writes the current map under currentCacheKey before the
        // reference is dropped.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops a map that may stay in the static registry from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the public accessors return their empty defaults and the setters do
        // nothing.
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The device Low Memory ( kill all process than can be killed ) is reached
     */
    @Override
    public void onLowMemory() {
        // Nothing is released here; the cache map stays in memory.
        super.onLowMemory();
    }

    /**
     * Handle request to start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START and SET_ITEM only make sure the service is
        // running, and unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.solrara.lagubtskpop.AudioCache.action.START")) {
            // does nothing...
        } else if (action.equals("com.solrara.lagubtskpop.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentCacheKey; if both are empty,
            // saveCache ignores the request.
            String path = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
            if (((path == null) || (path.length() == 0)) && (currentCacheKey != null) &&
                    (currentCacheKey.length() > 0)) {
                path = currentCacheKey;
            }
            // Without ONLY_IF_CHANGED the save always starts. Example: currentCacheKey "main", no
            // FILENAME, ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSaveTime 5000 gives no
            // save, while lastChangeTime 5200 saves "main".
            boolean onlyIfChanged = intent.getBooleanExtra("com.solrara.lagubtskpop.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(path);
            }
        } else if (action.equals("com.solrara.lagubtskpop.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadCacheFile then ignores an empty name or a load of
            // that name already running.
            String path = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
            if (((path == null) || (path.length() == 0)) && (currentCacheKey != null) &&
                    (currentCacheKey.length() > 0)) {
                path = currentCacheKey;
            }
            loadCacheFile(path);
        } else if (action.equals("com.solrara.lagubtskpop.AudioCache.action.SET_ITEM")) {
            // does nothing...
        } else if (action.equals("com.solrara.lagubtskpop.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent travels through the downloader and is sent when the file
            // is stored; the started/failed result of requestDownload is dropped here, since a
            // start command has no caller to return it to.
            String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
            boolean allowOverwrite = intent.getBooleanExtra("com.solrara.lagubtskpop.extra.OVERWRITE", false);
            boolean playAfterComplete = intent.getBooleanExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT");
            requestDownload(fromURI, allowOverwrite, playAfterComplete, pendingIntent);
        } else if (action.equals("com.solrara.lagubtskpop.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners as a DELETED or ERROR
            // broadcast.
            deleteCachedFile(fromURI);
        }

        // With START_NOT_STICKY the system does not recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * An activity bound on the service is unbound (the only bound activity has leaved)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true; // OK to bind again
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made on each bind, and clients reach the
        // CacheManager methods through it.
        return new ServiceBinder<>(this);
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private void addPendingDownload(String key) {
        // The set is an ArraySet, so adding a key already pending leaves one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        //noinspection ConstantConditions
        pendingDownloads.add(key);
    }

    /**
     * Sent when a download request finds the file already on disk, with the source URI and the
     * existing local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("com.solrara.lagubtskpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * Used for both save and load cancellations; FILENAME carries the cache file name, not an item
     * key.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Reports a finished deletion with the item key and the deleted path, both from the shared map
     * listener and from deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.solrara.lagubtskpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Reports a stored download with its source URI and local path; the downloader and updater
     * receivers both send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.solrara.lagubtskpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Carries an empty FILE and no message, for failures where no item key or text is at hand,
     * such as a failed cache save or load.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.solrara.lagubtskpop.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries a key and a readable message, for failures tied to one item.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.solrara.lagubtskpop.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.solrara.lagubtskpop.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * FILENAME carries the cache file name that was loaded, or merged in merge-and-delete mode.
     */
    final void broadcastLoaded(String path) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", path);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Starts AudioCacheLoader for a cache file name; a null or empty name, or the name of the load
     * already running, is dropped, so repeated requests do not start two loads of one file.
     */
    final void loadCacheFile(String path) {
        // Load the requested cache
        if ((path != null) && (path.length() > 0) && !path.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", path);
            // Set before the loader starts, so a repeat request arriving before the loader answers
            // is already seen as a duplicate.
            loadingFileName = path;
            // The result returns as a loader broadcast handled by AudioCacheLoaderReceiver, which
            // clears loadingFileName on success for the current key, cancel, not-found and error.
            startService(loaderIntent);
            // A waiting load of this name is now under way, so clearing it stops a later save
            // outcome from loading the same file again.
            if (path.equals(pendingCacheKey)) {
                pendingCacheKey = "";
            }
        }
    }

    /**
     * The builder is shared across builds, so text and progress set on it persist into later
     * notifications; requestDownload therefore sets the content text back to empty before
     * building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond the save began counts as
        // saved. Both times start at zero, so before any change this is false.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Check to see if the cache needs saving.
     */
    private void saveIfChanged() {
        // Saves under currentCacheKey; when no key is set, startSaver drops the request and
        // nothing is written.
        if (hasUnsavedChanges()) {
            saveCache(currentCacheKey);
        }
    }

    /**
     * Request to save the data in cache.
     */
    private void saveCache(String path) {
        // Always saves the current map, whatever cache name the path gives.
        startSaver(path, cacheMap);
    }

    /**
     * Makes the map registered under filename the current one. With none registered, a new empty
     * map is registered and a load is started for the name; with one registered, it is adopted
     * with this service's listeners and, when asked, the previous map's items are merged into it.
     * currentCacheKey is updated in both cases.
     */
    private void setCurrentCache(String filename, boolean mergeWithPrevious) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // In this branch the previous map is replaced without a merge, whatever
            // mergeWithPrevious says.
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), cacheDeleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // The loader's LOADED broadcast for this name comes back to AudioCacheLoaderReceiver,
            // which calls this method again and then finds a registered map.
            loadCacheFile(filename);
        } else {
            // A registered map may have been built elsewhere, so both listeners are set again
            // before it becomes current.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from merging into itself when the registry already
            // holds the current map under this name.
            if (mergeWithPrevious && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Updated last, after cacheMap points at the map for this name.
        currentCacheKey = filename;
    }

    /**
     * Each call counts one more active download; startForeground with the same id replaces the
     * notification, so several downloads share one notification.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the path before starting AudioCacheSaver, so the registry holds the
     * map that belongs to that file name.
     */
    private void startSaver(String path, AudioCacheMap cacheMap) {
        // A save of the name already running is dropped; a save of another name replaces
        // savingFileName, after which the saver receiver ignores broadcasts for the earlier name.
        if ((path != null) && (path.length() > 0) && (cacheMap != null) && !path.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(path, cacheMap);
            saverIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", path);
            savingFileName = path;
            // Stamped before the saver starts, so on success lastSaveTime marks the start and a
            // change made during the save still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }


    // --------------------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------------------

    @Override
    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request; any other state, a null map or
        // an empty URI does nothing. The state change comes back later through the downloader's
        // CANCELLED broadcast.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.State state = cacheMap.getState(fromUri);
            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
                // The intent names FileDownloader explicitly with the CANCEL action and no data
                // URI.
                Intent cancelIntent = new Intent("com.solrara.lagubtskpop.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromUri);
                // The timestamp and the current cache name go with the cancel just as they go with
                // a download request.
                cancelIntent.putExtra("com.solrara.lagubtskpop.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Empty string when no map is present.
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * A null map yields CacheItem.empty() rather than null, so callers can read the item without a
     * null check.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when no map is present.
     */
    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    /**
     * False when no map is present; the answer comes from the map's own record, not from checking
     * the disk.
     */
    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isFileCached(key);
        }
        return result;
    }

    /**
     * Empty string when no map is present.
     */
    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * Empty string when no map is present; requestDownload stores this path on the item before
     * starting the downloader.
     */
    @Override
    public final String getTempFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempFilePath(key);
        }
        return result;
    }

    /**
     * True only for keys added by requestDownload or by a DOWNLOADING broadcast and not yet
     * removed by a completion, cancel or error.
     */
    final boolean isPendingDownload(String key) {
        //noinspection SimplifiableIfStatement
        if ((pendingDownloads == null) || (key == null)) {
            return false;
        }
        return pendingDownloads.contains(key);
    }

    /**
     * Returns true as soon as the map reports the key as cached, before any file is deleted; the
     * real outcome arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        boolean result = false;
        // A null map, a null or empty key, or a key not cached gives false with no change.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (cacheMap.isFileCached(key)) {
                result = true;
                final String filePath = cacheMap.getFilePath(key);
                // A cached key with an empty file path still returns true but changes nothing.
                if ((filePath != null) && (filePath.length() > 0)) {
                    File cachedFile = new File(filePath);
                    // An existing file is deleted on FileDeleteTask so the caller's thread is not
                    // held by file I/O.
                    if (cachedFile.exists()) {
                        // On success the item returns to READY, no longer saved; on failure the
                        // item keeps its state and an error with the path is broadcast.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if (success) {
                                    cacheMap.setSaved(key, false);
                                    cacheMap.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                            filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        // File doesn't exist, so just set the status
                        cacheMap.setSaved(key, false);
                        // A file already gone from disk only resets the item to READY, not saved;
                        // no DELETED broadcast is sent in this case.
                        cacheMap.setState(key, CacheItem.State.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts a background merge of another cache file into the current one, with the file deleted
     * afterwards; filename must be non-null, since its length is read without a check.
     */
    @Override
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Stays false when the preferences cannot be read, so the merge is tried.
            boolean notFound = false;

            // Check if the cache file doesn't exist
            if (filename.length() > 0) {
                // Same preferences file and key scheme as markNotFound, so a name marked there is
                // skipped here.
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // Merge it into the current cache if it's not the one in use
            if (!notFound && !filename.equals(currentCacheKey)) {
                // Launch an intent to merge the cache file and request the file be deleted
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                // The current cache is never merged into itself; merging happens when the loader's
                // LOADED broadcast reaches AudioCacheLoaderReceiver.
                loaderIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", filename);
                // This flag sends the loader's result down the merge branch of the loader receiver
                // instead of the plain load branch.
                loaderIntent.putExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Each item setter below forwards to the current map and does nothing when the map is null,
     * such as after onDestroy.
     */
    @Override
    public final void setItemState(String path, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(path, state);
        }
    }

    /**
     * Progress goes to the map only; the notification progress bar is driven by the PROGRESS
     * broadcasts from the downloader.
     */
    @Override
    public final void setItemProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    /**
     * Sets progress and state together on the current map.
     */
    @Override
    public final void setItemProgressState(String path, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(path, progress, state);
        }
    }

    /**
     * Sets the saved flag on the current map; deletions and finished downloads use the same flag.
     */
    @Override
    public final void setItemSaved(String path, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(path, saved);
        }
    }

    /**
     * Makes path the active cache name; path must be non-null, and an empty path or the current
     * name does nothing.
     */
    public final void switchCacheKey(String path) {
        if (path.length() > 0) {
            if (cacheMap != null) {
                if (path.equals(currentCacheKey)) {
                    return;
                }
                // With no current name, the unnamed map is carried into the cache for path: merged
                // into a registered map, or replaced by a new one whose load is then started.
                if ((currentCacheKey == null) || (currentCacheKey.length() <= 0)) {
                    setCurrentCache(path, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before
                // setCurrentCache replaces the cacheMap field, which saveCache reads. Example:
                // switching from "a" to "b" saves the map as "a", then adopts or loads "b".
                registerCacheMap(currentCacheKey, cacheMap);
                saveCache(currentCacheKey);
            }
            // Also reached when cacheMap is null; then nothing is saved and no merge takes place.
            setCurrentCache(path, false);
        }
    }

    /**
     * Requests a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String path) {
        return requestDownload(path, false, false, null);
    }

    /**
     * A key already pending returns true with no new request. Otherwise the foreground
     * notification is shown and counted only when the downloader is started. The result is false
     * for an empty URI, a null map or no network.
     */
    public final boolean requestDownload(String fromUri, boolean allowOverwrite, boolean playAfterComplete,
                            PendingIntent pendingIntent) {
        // Starts true, so a key already pending reports success without a new request.
        boolean started = true;
        if (!isPendingDownload(fromUri)) {
            // Built before any check, but shown and counted only when the downloader is really
            // started.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                boolean alreadyInCache = false;
                // With overwrite allowed the check is skipped. An item the map lists as cached
                // whose file is missing from disk falls through to a new download.
                if (!allowOverwrite && cacheMap.isFileCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        // The item goes to READY and the request counts as started, though no
                        // download runs and no notification is shown.
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        alreadyInCache = true;
                    }
                }
                if (!alreadyInCache) {
                    // Without a connection the result is false and the item's state is left as it
                    // was.
                    if (NetworkUtil.isConnected()) {
                        // Queued before the downloader starts, so cancelDownload can already find
                        // the item in a cancellable state.
                        cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                        File cacheDir = new File(cacheMap.getDirectory());
                        // mkdirs' result is not checked; an existing directory is fine.
                        cacheDir.mkdirs();
                        // The temp path is stored on the item, while the downloader receives the
                        // final path as TO_PATH.
                        String tempFilePath = cacheMap.createTempFilePath(fromUri);
                        cacheMap.setTempFilePath(fromUri, tempFilePath);
                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromUri);
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", playAfterComplete);
                        // The current cache name lets FileDownloaderReceiver tell whether a later
                        // broadcast concerns the map in use or a cache that was switched away
                        // from.
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                        // The timestamp goes to the downloader with the request, as it does with
                        // cancel requests.
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        downloaderIntent.putExtra("com.solrara.lagubtskpop.extra.OVERWRITE", allowOverwrite);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.solrara.lagubtskpop.extra.UNACCEPTABLE_MIME_TYPES",
                                mimeTypes);
                        // The notification is shown and counted first, then the downloader starts,
                        // then the key is marked pending, so a repeat request for the key returns
                        // at once.
                        showForegroundNotification(notification);
                        startService(downloaderIntent);
                        addPendingDownload(fromUri);
                    } else {
                        started = false;
                    }
                }
            } else {
                started = false;
            }
        }
        return started;
    }

    // --------------------------------------------------------------------------------------------
    // Local classes
    // --------------------------------------------------------------------------------------------

    /**
     * This receiver handles local broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receive a broadcast intent from AudioCacheSaver and act on it.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts naming the save in progress are acted on; each outcome clears
            // savingFileName and starts any load waiting on pendingCacheKey.
            String action = intent.getAction();
            if ("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // lastSaveTime is the time the save began, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    // The saver's result is rebroadcast as an AudioCache SAVED event carrying the
                    // cache file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solrara.lagubtskpop.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later save of the same name is accepted.
                    savingFileName = "";

                    // Load the pending cache file
                    if ((pendingCacheKey != null) && (pendingCacheKey.length() > 0)) {
                        // loadCacheFile already clears pendingCacheKey when it starts a load of
                        // that name; the next line clears it when the load was dropped as a
                        // duplicate.
                        loadCacheFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Load the pending cache file
                    if ((pendingCacheKey != null) && (pendingCacheKey.length() > 0)) {
                        loadCacheFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // The error broadcast carries no file name; lastSaveTime is unchanged, so the
                    // changes stay unsaved.
                    broadcastError();
                    savingFileName = "";

                    // Load the pending cache file
                    if ((pendingCacheKey != null) && (pendingCacheKey.length() > 0)) {
                        loadCacheFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver handles local broadcasts from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two modes chosen by MERGE_AND_DELETE: a merge of another cache file into
            // the current one, or the completion of a load of the current cache.
            String action = intent.getAction();
            if ("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge mode acts only when the file is not the current cache and the registry
                    // holds a map for it; otherwise nothing changes and no broadcast is sent.
                    if (intent.getBooleanExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;

                        // Try to merge the loaded cache file with the current cache
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentCacheKey)) {
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null) {
                                // Example: current "main" with map M1, merging "old" with
                                // registered map M2; M2 absorbs M1, becomes current and is
                                // registered as "main", the file for "old" is deleted,
                                // notfound_old is stored and "old" leaves the registry.
                                deleted = true;
                                if (otherCache != null) {
                                    otherCache.deleteListener = cacheDeleteListener;
                                    otherCache.statusListener = statusListener;
                                    if ((otherCache != cacheMap) && (cacheMap != null)) {
                                        // The loaded map absorbs the current items, then replaces
                                        // the current map, so both sets of items continue under
                                        // the current name.
                                        otherCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = otherCache;
                                    // The merged map takes over the current name in the registry,
                                    // so a later save of that name writes the merged items.
                                    registerCacheMap(currentCacheKey, cacheMap);
                                }

                                // Delete the file if it exists
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String cachedPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    });
                                    // The deletion result is ignored; the merge has already taken
                                    // effect in memory.
                                    task.execute(cachedPath);
                                }

                                // Mark that the file has been merged
                                markNotFound(AudioCacheService.this, filename);

                                // Unregister the cache
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    // The merged file's map is dropped from the registry, so
                                    // getCacheMap no longer finds it under the old name.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (deleted) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            // The LOADED broadcast names the merged file, not the current cache.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheKey)) {
                        // Switch to the loaded cache, merging the previous one into it
                        setCurrentCache(filename, true);
                        // LOADED for a name that is neither the current cache nor a merge is
                        // ignored here.
                        if (filename.equals(pendingCacheKey)) {
                            pendingCacheKey = "";
                        }
                        // Stamped so the loaded and merged map counts as unsaved until the next
                        // save finishes.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared after the broadcast, so a later load of this name is accepted
                        // again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                // Cancel and the two failure cases below act on a plain load only when it names
                // the load in progress.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                // For a merge the name is marked, so requestMergeAndDelete stops asking for a file
                // that does not exist.
                if (intent.getBooleanExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE", false)) {
                    // The file to merge doesn't exist... Don't keep trying
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    // A missing file for a plain load is reported as a generic error, and the load
                    // guard is cleared so it can be requested again.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solrara.lagubtskpop.extra.FILENAME");
                // A merge that fails leaves the current map as it was and sends nothing.
                if (intent.getBooleanExtra("com.solrara.lagubtskpop.extra.MERGE_AND_DELETE", false)) {
                    // When merging, ignore these errors
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * This receiver handles local broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the results of recording a download into a cache file other than the current
            // one; each action is keyed by KEY, the item's source URI.
            String action = intent.getAction();
            // Example: a download started under cache "a" finishes after switching to "b" and the
            // item is not in the current map; the key is still pending, so this SAVED removes it,
            // broadcasts DOWNLOADED and counts the download as finished.
            if ("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solrara.lagubtskpop.extra.KEY");

                // A missing or empty key drops the broadcast.
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.solrara.lagubtskpop.extra.PATH");

                    // Check if autoplay is requested
                    if (intent.getBooleanExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", false)) {
                        // Autoplay here uses the PendingIntent carried in this broadcast's extras.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent already cancelled by its owner is skipped
                                // silently.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }

                    // Update the download queue
                    if (isPendingDownload(key)) {
                        // The key leaves the pending set, and the set is dropped once it is empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // When the downloader receiver has already handled the key, it is no
                        // longer pending and only the DOWNLOADED broadcast below is sent again.
                        broadcastDownloaded(key, path);
                        // Clamping at zero keeps extra completions from driving the counter
                        // negative; at zero the map is saved if changed.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // stopForeground(true) also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        // Notify listeners of the download
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solrara.lagubtskpop.extra.KEY");
                // Cancel and error from the updater only settle the counter for pending keys; no
                // AudioCache broadcast is sent for them.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Same counting and foreground handling as a successful save.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.solrara.lagubtskpop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solrara.lagubtskpop.extra.KEY");
                // An error for a key no longer pending is ignored.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item states on the current map, rebroadcasts them as
     * AudioCache events and drives the shared download notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are distinct, so at most one branch runs even though DOWNLOADED starts with
            // its own if.
            String action = intent.getAction();
            // The cache name that was current when the download was requested, echoed by the
            // downloader.
            String audioCacheFileName = intent.getStringExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is applied to the current map when it was requested under the current
            // cache name or when the current map already has the item.
            boolean isCurrent = ((audioCacheFileName != null) && audioCacheFileName.equals(currentCacheKey));
            if ("com.solrara.lagubtskpop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // Marks the item DOWNLOADING and pending; a key already pending stays one
                    // entry.
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH");
                        // Update the cache item status
                        cacheMap.setState(fromURI, CacheItem.State.DOWNLOADING);
                        // Downloads reported by the downloader are tracked as pending here even
                        // when they were requested under another cache name.
                        addPendingDownload(fromURI);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.solrara.lagubtskpop.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("com.solrara.lagubtskpop.extra.TO_PATH", toPath);
                        // The rebroadcast carries the URI and the local path the downloader
                        // reports.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Example: a download requested under the current name is stored; the item is marked
            // saved and DOWNLOADED, autoplay fires, the key leaves the pending set, DOWNLOADED is
            // broadcast and the counter drops by one.
            if ("com.solrara.lagubtskpop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // The same test as in the other branches decides whether the current map is
                    // updated.
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH");
                        // Update the cache item status
                        cacheMap.setSaved(fromURI, true);
                        // The saved flag is set before the state, together marking the item as
                        // stored.
                        cacheMap.setState(fromURI, CacheItem.State.DOWNLOADED);

                        // Check if autoplay is requested
                        if (intent.getBooleanExtra("com.solrara.lagubtskpop.extra.AUTOPLAY", false)) {
                            // Autoplay uses the PendingIntent the downloader echoed from the
                            // original request.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.solrara.lagubtskpop.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent already cancelled by its owner is skipped
                                    // silently.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // do nothing
                                }
                            }
                        }

                        // Update the download queue
                        boolean isPending = (isCurrent || isPendingDownload(fromURI));
                        // Downloads for the current cache are counted even when the key is missing
                        // from the pending set, since each one added to the counter when it was
                        // started.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent whether or not the key was pending.
                        broadcastDownloaded(fromURI, toPath);
                        // Reaching zero saves the map if changed and drops the foreground state.
                        if (isPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested under another cache name is also recorded in that file
                    // through AudioCacheUpdater, whether or not the current map had the item.
                    if (!isCurrent) {
                        // Record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH");
                        // All three of cache name, URI and path must be present, or the updater is
                        // not started.
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() && (fromURI != null) && !fromURI.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.solrara.lagubtskpop.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied, so AUTOPLAY
                                // and AUTOPLAY_INTENT go with the request, and the three extras
                                // set next override any copies of the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.solrara.lagubtskpop.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.solrara.lagubtskpop.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.solrara.lagubtskpop.extra.PATH", toPath);
                            // Started as a foreground service, like the saver; its outcome returns
                            // to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.solrara.lagubtskpop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only change the shared notification; the item's progress in the
                // map is not touched here.
                String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        // Missing byte counts default to zero.
                        long progressBytes = intent.getLongExtra("com.solrara.lagubtskpop.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.solrara.lagubtskpop.extra.TOTAL_BYTES", 0L);
                        String statusText = "";
                        String toPath = intent.getStringExtra("com.solrara.lagubtskpop.extra.TO_PATH");
                        if (toPath != null) {
                            // The text shows only the file name: "/data/audio/song.mp3" gives
                            // "song.mp3", "c:\\audio\\song.mp3" gives "song.mp3", and a path with
                            // neither separator is shown whole.
                            int delimPos = toPath.lastIndexOf('/');
                            if (delimPos < 0) {
                                // A backslash is looked for only when the path has no forward
                                // slash.
                                delimPos = toPath.lastIndexOf('\\');
                            }
                            statusText = toPath;
                            if (delimPos >= 0) {
                                // Skips the separator itself.
                                statusText = statusText.substring(delimPos + 1);
                            }
                        }

                        // The byte counts are cast to int for the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(statusText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posted with the same id passed to startForeground, so it replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solrara.lagubtskpop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // The item is marked CANCELLED, and the counter settles as for a finished
                    // download; the status listener's STATUS_CHANGE is the only broadcast sent.
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        // Update the cache item status
                        cacheMap.setState(fromURI, CacheItem.State.CANCELLED);

                        // Remove from the queue
                        if (isCurrent || isPendingDownload(fromURI)) {
                            // The pending set is pruned and dropped once empty, as in the other
                            // branches.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Reaching zero saves the map if changed and drops the foreground
                            // state.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solrara.lagubtskpop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.solrara.lagubtskpop.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // The item is marked ERROR and an AudioCache ERROR is broadcast with the
                    // downloader's message, or the generic error when it sent none.
                    if (isCurrent || cacheMap.hasItem(fromURI)) {
                        // Update the cache item status
                        cacheMap.setState(fromURI, CacheItem.State.ERROR);
                        // An empty message is treated the same as a missing one.
                        String errorMessage = intent.getStringExtra("com.solrara.lagubtskpop.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.solrara.lagubtskpop.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.solrara.lagubtskpop.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.solrara.lagubtskpop.extra.FILE", fromURI);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // The generic error carries neither the URI nor a message.
                            broadcastError();
                        }

                        // Remove from the queue
                        if (isCurrent || isPendingDownload(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Same counting and foreground handling as a cancelled download.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
