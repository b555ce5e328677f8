/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts the service through
 * AndroidHost with action intents and serves tracks from a local TrackServer. It watches the local
 * broadcasts the service sends, recording each by the part of its action after the last dot. Each
 * download progress broadcast is also checked against the notification the service posts. Named
 * cache maps are registered in static state, so tearDown clears the two names the tests use after
 * destroying services. That way a map from one test is not seen by the next.
 */
package com.solrara.lagubtskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix shared by every action, broadcast and extra name the service understands.
     * Each test joins it with a short suffix.
     */
    private static final String PREFIX = "com.solrara.lagubtskpop.";
    /**
     * The body served for every track. Its length, 20000, is the value the last notified progress
     * must reach.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Each received broadcast, by the last segment of its action, in arrival order. The tests wait
     * on this list and assert against it.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * The progress value read from the notification at the moment each PROGRESS broadcast arrives.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the downloader's progress broadcast has a value to read from the notification.
            // Every broadcast, that one included, is recorded by name below.
            if (intent.getAction().endsWith("PROGRESS")) {
                // The service has turned this broadcast into its notification already
                Notification notification = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                notifiedProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
            // For example, a DOWNLOADED broadcast under the AudioCache prefix is stored as
            // DOWNLOADED alone.
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private TrackServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        // START brings the service up before the receiver is registered, and the returned instance
        // is kept so tests can query it directly.
        service = host.start(intent("AudioCache.action.START"));
        IntentFilter filter = new IntentFilter();
        // The six cache broadcasts and the downloader's progress broadcast share one receiver. An
        // action not listed here is never recorded.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // An IntentFilter matches only when it lists every category the intent carries, so
        // broadcasts tagged CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so a receiver left registered would keep
        // recording into this finished test instance.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroyServices();
        server.stop();
        // Clears the static registrations so that a later test starts with neither name mapped.
        AudioCacheService.registerCacheMap("tracks.cache", null);
        AudioCacheService.registerCacheMap("other.cache", null);
    }

    private Intent intent(String action) {
        // An explicit intent, because AndroidHost reads the component's class name to find the
        // service.
        return new Intent(PREFIX + action, null, app, AudioCacheService.class);
    }

    private void download(String uri) {
        // FROM_URI names the track to fetch. The wait ends on either outcome, so a failed fetch
        // fails an assertion instead of timing out.
        host.start(intent("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntil(() -> received.contains("DOWNLOADED") || received.contains("ERROR"));
    }

    private String servedTrack(String path) {
        // Every served track has the same MIME type and body, so tests differ only by path.
        server.serve(path, "audio/mpeg", TRACK, null);
        return server.url(path);
    }

    @Test
    public void downloadCachesTheTrackWithProgressThenAnswersAlreadyInCache() throws Exception {
        String uri = servedTrack("/song.mp3");
        download(uri);

        assertTrue(received.contains("DOWNLOADED"));
        // The item is reported cached and in the DOWNLOADED state once the fetch completes.
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The temporary path is gone, so the data written there was moved to the cache path rather
        // than left behind.
        assertFalse(new File(service.getTempFilePath(uri)).exists());
        // The last progress shown in the notification equals the byte count, 20000, so the
        // notification reached the full size.
        assertEquals(TRACK.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));

        // A second DOWNLOAD of the same URI is answered with ALREADY_IN_CACHE instead of a second
        // fetch.
        host.start(intent("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntil(() -> received.contains("ALREADY_IN_CACHE"));
        // Nothing to download, so the download notification stays gone
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadDuringADownloadEndsInCancelled() {
        // The latch holds the server's response back, so the download can be caught in the
        // DOWNLOADING state.
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/slow.mp3", "audio/mpeg", TRACK, gate);
        String uri = server.url("/slow.mp3");
        host.start(intent("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntil(() -> service.getCacheItem(uri).state == CacheItem.State.DOWNLOADING);

        // Any service start that cancelling asks for is run right after, before the gate releases
        // the body.
        service.cancelDownload(uri);
        host.startRequestedServices();
        // The body is released only after the cancel. The download then ends in CANCELLED, with
        // nothing at the cache path.
        gate.countDown();
        host.runUntil(() -> service.getCacheItem(uri).state == CacheItem.State.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadOfAnHtmlPageEndsInError() {
        // The .mp3 path is served as text/html with the same body as a good track, so the content
        // type alone leads to ERROR.
        server.serve("/page.mp3", "text/html; charset=utf-8", TRACK, null);
        String uri = server.url("/page.mp3");
        download(uri);
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = servedTrack("/song.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));

        // DELETE takes the URI in the same FROM_URI extra as DOWNLOAD.
        host.start(intent("AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntil(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceAndAMissingFileEndsInError() {
        String uri = servedTrack("/song.mp3");
        download(uri);
        // SAVE_CACHE writes the cache map to app storage under the name in the FILENAME extra.
        host.start(intent("AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "tracks.cache"));
        host.runUntil(() -> received.contains("SAVED"));

        // A new process: nothing registered, a new service
        AudioCacheService.registerCacheMap("tracks.cache", null);
        AndroidHost newHost = new AndroidHost();
        AudioCacheService newService = newHost.start(intent("AudioCache.action.START"));
        // Switching to a name with no registered map loads it from the saved file, which is
        // announced with LOADED.
        newService.switchCacheKey("tracks.cache");
        newHost.runUntil(() -> received.contains("LOADED"));
        assertTrue(newService.isCached(uri));
        // Both services derive the same file path for a URI, so the cached file recorded by the
        // first is found again.
        assertEquals(service.getFilePath(uri), newService.getFilePath(uri));

        // LOAD_CACHE of a file that does not exist ends in an ERROR broadcast.
        newHost.start(intent("AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "missing.cache"));
        newHost.runUntil(() -> received.contains("ERROR"));
        // This second host's services are destroyed here, because tearDown only reaches the first
        // host.
        newHost.destroyServices();
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedByTheNextSave() throws Exception {
        // No tracks.cache file exists yet, so the switch ends in ERROR. Waiting for it keeps that
        // broadcast ahead of the save.
        service.switchCacheKey("tracks.cache");
        host.runUntil(() -> received.contains("ERROR"));
        // first is in the map before SAVE_CACHE is handed over. second is added about 5 ms later,
        // while the save may still be running.
        service.setItemState("http://host/first.mp3", CacheItem.State.READY);
        // With no FILENAME extra, the save goes to the current cache key, tracks.cache, which is
        // the file read back at the end.
        host.start(intent("AudioCache.action.SAVE_CACHE"));
        host.startRequestedServices();
        Thread.sleep(5L);
        service.setItemState("http://host/second.mp3", CacheItem.State.READY);
        host.runUntil(() -> received.contains("SAVED"));

        received.clear();
        // ONLY_IF_CHANGED still leads to SAVED, and the file then contains second. So a change
        // made during the first save is still pending for this one.
        host.start(intent("AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.runUntil(() -> received.contains("SAVED"));
        assertTrue(AudioCacheLoader.load(app, "tracks.cache").hasItem("http://host/second.mp3"));
    }

    @Test
    public void requestMergeAndDeleteMergesTheOtherCacheFileAndDeletesIt() throws Exception {
        // Built with the service's own maximum size and no listener, then written with
        // AudioCacheSaver as a separate cache file.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        other.setState("http://host/other.mp3", CacheItem.State.DOWNLOADED);
        other.setSaved("http://host/other.mp3", true);
        AudioCacheSaver.save(app, "other.cache", other);
        service.setItemState("http://host/mine.mp3", CacheItem.State.READY);

        // The service loads other.cache, merges it into its current map and deletes the file. The
        // file's absence marks the end of that work.
        service.requestMergeAndDelete("other.cache");
        host.runUntil(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(received.contains("LOADED"));
        assertTrue(service.isCached("http://host/other.mp3"));
        // The service's own item survives the merge alongside the one from the file.
        assertTrue(service.hasItem("http://host/mine.mp3"));
    }

    @Test
    public void downloadedForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        // A downloader DOWNLOADED broadcast is sent by hand. It names other.cache as the cache the
        // track belongs to and asks for autoplay through a PendingIntent that broadcasts
        // test.AUTOPLAY.
        String uri = "http://host/song.mp3";
        Intent downloaded = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(PREFIX + "extra.FROM_URI", uri);
        downloaded.putExtra(PREFIX + "extra.TO_PATH", "/cache/song.mp3");
        downloaded.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.cache");
        downloaded.putExtra(PREFIX + "extra.AUTOPLAY", true);
        downloaded.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);

        // The recorder does not listen for the downloader's DOWNLOADED, only the AudioCache one,
        // so this waits for the service's own answer.
        host.runUntil(() -> received.contains("DOWNLOADED"));
        // The track is recorded in other.cache's stored map, not in the service's current map.
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheLoader.load(app, "other.cache").isFileCached(uri));
        // Sending the autoplay PendingIntent shows up as the first broadcast the shadow
        // application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void boundClientQueriesTheCache() {
        // onBind returns a ServiceBinder whose getService gives the CacheManager. The cast is
        // unchecked because the binder's type argument is erased at run time.
        @SuppressWarnings("unchecked")
        CacheManager manager = ((ServiceBinder<CacheManager>) service.onBind(intent("AudioCache.action.START")))
                .getService();
        String uri = "http://host/song.mp3";
        // The item is set to DOWNLOADED with progress 100 and marked saved, the same pair the map
        // tests use for a cached file.
        manager.setItemProgressState(uri, 100, CacheItem.State.DOWNLOADED);
        manager.setItemSaved(uri, true);

        assertTrue(manager.hasItem(uri));
        assertTrue(manager.isCached(uri));
        assertEquals(100, manager.getCacheItem(uri).progress);
        // The file path for a URI lies under the cache directory, after a separator.
        assertTrue(manager.getFilePath(uri).startsWith(manager.getCacheDirectory() + "/"));
        // A URI that was never added is not reported as cached.
        assertFalse(manager.isCached("http://host/other.mp3"));
    }
}
