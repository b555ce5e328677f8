/*
 * Tests the playlist manager services of three screens, and the loader and expander they use. Each
 * test subscribes one receiver to a manager's broadcast prefix and starts intents through
 * AndroidHost. It then compares the recorded broadcast names, with any STATUS extra appended,
 * against the expected sequence. The playlist each manager shares is held in static fields, and
 * status in SharedPreferences, so each test sets the shared playlist itself before it runs.
 */
package com.solrara.lagubtskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this one fixed prefix for every manager, while actions and broadcasts use each
     * manager's own prefix from the constants below.
     */
    private static final String EXTRA = "com.solrara.lagubtskpop.PlaylistManager.extra.";
    /**
     * The first manager's getter is getIntentPrefix and the other two use getActionPrefix. Each
     * result is the base for both action and broadcast names.
     */
    private static final String PREFIX_649 = Audioplayer_1591844649_dd9d39f99a_PlaylistManager.getIntentPrefix();
    private static final String PREFIX_690 = Audioplayer_1591844690_62f79d02b7_PlaylistManager.getActionPrefix();
    private static final String PREFIX_753 = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Each broadcast as NAME or NAME:STATUS.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action's last segment, after the final dot, is the broadcast name.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, ERROR with STATUS ERROR_SAVING is recorded as ERROR:ERROR_SAVING.
            received.add((status == null) ? name : name + ":" + status);
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the receiver is removed before services are
        // destroyed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroyServices();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // The five outcomes a manager broadcasts under the given prefix, all sent to the one
        // recorder.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Starts intent and returns the broadcasts it ends with, the last being the one named last.
     */
    private List<String> run(Intent intent, String last) {
        // Clearing first makes the returned list hold only what this intent caused.
        received.clear();
        host.start(intent);
        // startsWith lets last name a broadcast whose status suffix varies. ERROR, for example,
        // matches ERROR:ERROR_LOADING.
        host.runUntil(() -> !received.isEmpty() && received.get(received.size() - 1).startsWith(last));
        // A copy, so a later clear does not empty what the caller compares.
        return new ArrayList<>(received);
    }

    private static Intent expandIntent(Intent loadIntent, String prefix) {
        // The copy keeps the load intent's component and extras, such as the file name. It adds
        // the four resource arrays to build tracks from and the flag to save afterwards.
        return new Intent(loadIntent).setAction(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    private List<String> arrayTitles() {
        return Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
    }

    @Test
    public void expandBuildsTheTracksAndSavesThemForTheNextLoad753() {
        listen(PREFIX_753);
        Playlist source = new Playlist("p753", "Mine");
        source.author = "Me";
        // The expansion starts from the shared playlist, and its id and author carry over to the
        // expanded one.
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(source);
        // AudioService is given the same playlist, so the test can see expansion clear that
        // reference and a later load set it.
        AudioService.onPlaylistLoaded(source);
        Intent load = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(app, "p753.playlist");

        // EXPANDED and then SAVED, with nothing between, because SAVE_AFTER_EXPANDING is set.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(expandIntent(load, PREFIX_753), "PLAYLIST_SAVED"));
        Playlist expanded = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getSharedPlaylist();
        // Titles, and the first path, come from the resource arrays in order, while the author set
        // on the source survives.
        assertEquals(arrayTitles(), titles(expanded));
        assertEquals("Me", expanded.author);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[0], expanded.tracks.get(0).path);
        assertNull(AudioService.playlist);
        assertTrue(app.getFileStreamPath("p753.playlist").exists());

        // Clearing the shared playlist means anything found there afterwards came from the load.
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(null);
        // Loading the file saved above emits only PLAYLIST_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load, "PLAYLIST_LOADED"));
        Playlist loaded = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getSharedPlaylist();
        assertEquals(arrayTitles(), titles(loaded));
        assertEquals("p753", loaded.id);
        // The loaded playlist is the very object that both the manager and AudioService hold.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadEndsInNotFoundStaleOrError() throws Exception {
        listen(PREFIX_753);
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(new Playlist("p", "P"));
        // SAVE writes old.playlist from the shared playlist.
        run(new Intent(PREFIX_753 + "action.SAVE", null, app, Audioplayer_1591844753_8a358ebbaa_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old.playlist"), "PLAYLIST_SAVED");
        // The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS used below.
        Thread.sleep(20L);

        Intent missing = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(app, "missing.playlist");
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(missing, "PLAYLIST_NOT_LOADED"));
        Intent stale = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        // With MAX_AGE_MILLISECS at 10 and the file at least 20 ms old, the load is refused as
        // STALE.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(stale, "PLAYLIST_NOT_LOADED"));
        Intent unnamed = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(app, "");
        // An empty file name ends in an error rather than in NOT_FOUND.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(unnamed, "ERROR"));
    }

    @Test
    public void saveWithNoPlaylistEndsInErrorSaving() {
        listen(PREFIX_753);
        // With no shared playlist, SAVE fails with ERROR_SAVING and writes no file.
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(null);
        Intent save = new Intent(PREFIX_753 + "action.SAVE", null, app,
                Audioplayer_1591844753_8a358ebbaa_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "none.playlist");
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(save, "ERROR"));
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelWhileALoadAndAnExpansionWaitEndsInCancelled() {
        listen(PREFIX_753);
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(new Playlist("p", "P"));
        Intent load = Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(app, "p.playlist");
        // A saved p.playlist gives the queued load a file to read.
        run(new Intent(load).setAction(PREFIX_753 + "action.SAVE"), "PLAYLIST_SAVED");
        // An unrecognised action is used only to obtain the running instance before any work is
        // queued.
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager manager = host.start(new Intent(load).setAction("none"));
        // The field named mServiceLooper holds the looper that runs the manager's work. Pausing
        // its shadow leaves LOAD and EXPAND queued and unhandled.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        received.clear();
        host.start(load);
        host.start(expandIntent(load, PREFIX_753));

        // CANCEL arrives while both requests wait. Once the worker resumes, each reports its own
        // cancellation, in queue order.
        host.start(new Intent(load).setAction(PREFIX_753 + "action.CANCEL"));
        shadowOf(worker).unPause();
        // Only the first two broadcasts are compared, and anything after them is not checked.
        host.runUntil(() -> received.size() >= 2);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), received.subList(0, 2));
    }

    @Test
    public void cancelledLoaderAndExpanderStopTheirWork() throws Exception {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "", "audio/mpeg"));
        // The file is written directly, so the loader below has something to read without any
        // service.
        new Playlist.PlaylistLoader(playlist).save(app, "p.playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.playlist");
        // isRunning is still true once load returns, so the cancel below lands while the load is
        // in progress.
        assertTrue(loader.isRunning());
        // The state is set from outside, the way a cancel would leave it, after which toPlaylist
        // yields null.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        assertNull(loader.toPlaylist(app));
        assertTrue(loader.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        // Cancelled before it expands, the expander builds a playlist with no tracks.
        expander.cancel();
        String[] one = {"one"};
        // The same one-element array serves as files, titles, descriptions and types.
        assertTrue(expander.expand(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // The manager keeps its status in this preferences file under STATUS, and the static
        // queries read it from there.
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                "com.solrara.lagubtskpop.Audioplayer_1591844753_8a358ebbaa.PlaylistManager", Context.MODE_PRIVATE);
        // With no STATUS stored, isLoading is false.
        assertFalse(Audioplayer_1591844753_8a358ebbaa_PlaylistManager.isLoading(app));
        // Each case pairs a stored status with the answers of isLoading, isSaving and isExpanding,
        // in that order. For example, LOADING gives true false false and EXPANDING counts as all
        // three.
        String[][] cases = {{"LOADING", "true false false"}, {"EXPANDING", "true true true"},
                {"SAVING", "false true false"}, {"SAVED", "false false false"}};
        for (String[] statusAndAnswers : cases) {
            // commit() writes synchronously, so the queries below see the new status.
            prefs.edit().putString("STATUS", statusAndAnswers[0]).commit();
            // The status string is the assertion message, naming the case that failed.
            assertEquals(statusAndAnswers[0], statusAndAnswers[1],
                    Audioplayer_1591844753_8a358ebbaa_PlaylistManager.isLoading(app) + " " +
                    Audioplayer_1591844753_8a358ebbaa_PlaylistManager.isSaving(app) + " " +
                    Audioplayer_1591844753_8a358ebbaa_PlaylistManager.isExpanding(app));
        }
    }

    /**
     * The round trip of one manager: EXPAND with SAVE_AFTER_EXPANDING, then LOAD of the file.
     */
    private void expandSavesAndLoadsBack(String prefix, Intent load, Consumer<Playlist> setCurrent,
                                         Supplier<Playlist> current) {
        listen(prefix);
        // Expansion starts from a shared playlist, so one is set first.
        setCurrent.accept(new Playlist("p", "Mine"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(expandIntent(load, prefix), "PLAYLIST_SAVED"));

        // Cleared so that the load must fill it again from the saved file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load, "PLAYLIST_LOADED"));
        assertEquals(arrayTitles(), titles(current.get()));
    }

    @Test
    public void expandSavesAndLoadsBack649() {
        expandSavesAndLoadsBack(PREFIX_649,
                Audioplayer_1591844649_dd9d39f99a_PlaylistManager.createLoadIntent(app, "p649.playlist"),
                Audioplayer_1591844649_dd9d39f99a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591844649_dd9d39f99a_PlaylistManager::getCurrentPlaylist);
        // After the round trip, this manager no longer reports loading.
        assertFalse(Audioplayer_1591844649_dd9d39f99a_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandSavesAndLoadsBack690() {
        expandSavesAndLoadsBack(PREFIX_690,
                Audioplayer_1591844690_62f79d02b7_PlaylistManager.createLoadIntent(app, "p690.playlist"),
                Audioplayer_1591844690_62f79d02b7_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591844690_62f79d02b7_PlaylistManager::getCurrentPlaylist);
        // After the round trip, this manager no longer reports saving.
        assertFalse(Audioplayer_1591844690_62f79d02b7_PlaylistManager.isSaving(app));
    }
}
