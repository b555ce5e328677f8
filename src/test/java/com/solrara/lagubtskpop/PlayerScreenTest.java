/*
 * Exercises the two player screens under Robolectric. Each screen is built as the launcher would
 * build it, and the test waits through AndroidHost until its RecyclerView shows the expected
 * number of rows. The first open builds the list from the resource arrays and saves a playlist
 * file, which the second open reads back without rewriting. Choosing a track shows a progress
 * dialog followed by a tag dialog or a toast. The grid's column count depends on width and
 * orientation. tearDown destroys every screen built before the services.
 */
package com.solrara.lagubtskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every controller built, so tearDown can destroy them all, including a screen a test opens a
     * second time.
     */
    private final List<ActivityController<? extends PlayerActivity>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<? extends PlayerActivity> screen : screens) {
            screen.destroy();
        }
        host.destroyServices();
    }

    /**
     * Starts the screen as the launcher does and waits until it lists count tracks.
     */
    private <T extends PlayerActivity> T open(Class<T> screenClass, int count) {
        // setup() runs the activity through creation to a resumed, visible state.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        screens.add(screen);
        // The wait covers the playlist being loaded or expanded by services the screen starts,
        // whose results come back through the main looper.
        host.runUntil(() -> trackList(screen.get()).getChildCount() == count);
        return screen.get();
    }

    private static RecyclerView trackList(PlayerActivity screen) {
        // The list is taken as the first child of the content view, so the RecyclerView is
        // expected to be the screen's whole content.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> listedTitles(PlayerActivity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = trackList(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is read as a TextView, and its text is taken as the title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void listsTracksExpandedThenLoaded(Class<? extends PlayerActivity> screenClass) {
        List<String> arrayTitles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(arrayTitles, listedTitles(open(screenClass, arrayTitles.size())));
        // The playlist file is named after the screen's simple class name plus .playlist, in app
        // storage.
        File playlistFile = app.getFileStreamPath(screenClass.getSimpleName() + ".playlist");
        // The file may appear only after the list is shown, since saving follows expansion.
        host.runUntil(playlistFile::exists);
        // The modification time is kept to show that the second open only reads the file.
        long saved = playlistFile.lastModified();

        PlayerActivity next = open(screenClass, arrayTitles.size());
        assertEquals(arrayTitles, listedTitles(next));
        // An unchanged time shows the second open loaded the saved playlist instead of expanding
        // and saving again.
        assertEquals(saved, playlistFile.lastModified());
    }

    @Test
    public void screen690ListsItsTracksExpandedThenLoaded() {
        listsTracksExpandedThenLoaded(Audioplayer_1591844690_62f79d02b7.class);
    }

    @Test
    public void screen753ListsItsTracksExpandedThenLoaded() {
        listsTracksExpandedThenLoaded(Audioplayer_1591844753_8a358ebbaa.class);
    }

    /**
     * Chooses track i, which shows dialog 3, and waits until dialog 3 is removed and shown holds.
     */
    private void chooseTrack(PlayerActivity screen, int i, BooleanSupplier shown) {
        trackList(screen).getChildAt(i).performClick();
        // The ProgressDialog must already be the latest dialog right after the click, before any
        // looper task has run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> (shadowOf(screen).getDialogById(3) == null) && shown.getAsBoolean());
    }

    private static boolean trackInfoShown() {
        // Once the tag dialog appears it replaces the ProgressDialog as the latest dialog, so any
        // other dialog counts as shown.
        return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static String trackInfo() {
        // Reads the message of the latest dialog as an AlertDialog. Callers wait for
        // trackInfoShown first.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private <T extends PlayerActivity> T openWithTestTracks(Class<T> screenClass) throws Exception {
        // Two empty files in app storage stand in for tracks.
        File tagged = new File(app.getFilesDir(), "tagged.mp3");
        File notMedia = new File(app.getFilesDir(), "notes.txt");
        assertTrue(tagged.createNewFile() && notMedia.createNewFile());
        DataSource taggedSource = DataSource.toDataSource(tagged.getPath());
        // The shadow retriever returns these tags for the first file.
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // The shadow retriever throws for the second file, yet its dialog still appears, with
        // empty tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(notMedia.getPath()),
                new IllegalArgumentException("not media"));
        // A server started and stopped at once gives a URL where nothing answers, so fetching the
        // third track fails.
        TrackServer server = new TrackServer();
        String missingUrl = server.url("/missing.mp3");
        server.stop();

        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Tagged", tagged.getPath(), "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Notes", notMedia.getPath(), "", "text/plain"));
        playlist.tracks.add(new AudioItem("Far", missingUrl, "", "audio/mpeg"));
        // The playlist is saved under the screen's file name before the screen opens, so the
        // screen loads these three tracks instead of expanding the arrays.
        new Playlist.PlaylistLoader(playlist).save(app, screenClass.getSimpleName() + ".playlist");
        return open(screenClass, 3);
    }

    @Test
    public void screen690ShowsTrackInfo() throws Exception {
        Audioplayer_1591844690_62f79d02b7 screen = openWithTestTracks(Audioplayer_1591844690_62f79d02b7.class);
        chooseTrack(screen, 0, PlayerScreenTest::trackInfoShown);
        // The tags appear in the message as consecutive Artist, Album and Genre lines.
        assertTrue(trackInfo().contains("Artist: The Artist\nAlbum: The Album\nGenre: Pop"));

        chooseTrack(screen, 1, PlayerScreenTest::trackInfoShown);
        // The unreadable file still gets a dialog, with its title and an empty artist line.
        assertTrue(trackInfo().startsWith("Title: Notes\nArtist: \n"));
        // The message ends with the file's name.
        assertTrue(trackInfo().endsWith("notes.txt"));

        // The unreachable track ends in a toast instead of a dialog, so the wait is on the toast
        // text.
        chooseTrack(screen, 2, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // errorFileName keeps the location that failed, here ending in the served path.
        assertTrue(screen.errorFileName.endsWith("/missing.mp3"));
    }

    @Test
    public void screen753ShowsTrackInfo() throws Exception {
        Audioplayer_1591844753_8a358ebbaa screen = openWithTestTracks(Audioplayer_1591844753_8a358ebbaa.class);
        chooseTrack(screen, 0, PlayerScreenTest::trackInfoShown);
        assertTrue(trackInfo().contains("Artist: The Artist\nAlbum: The Album\nGenre: Pop"));

        chooseTrack(screen, 1, PlayerScreenTest::trackInfoShown);
        assertTrue(trackInfo().startsWith("Title: Notes\nArtist: \n"));

        chooseTrack(screen, 2, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // For this screen, only that some location was recorded is checked.
        assertFalse(screen.errorFileName.isEmpty());
    }

    /**
     * The qualifiers give a portrait screen of 360 by 640 dp at xhdpi, which is two pixels per dp.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void columnCountFollowsTheWidthInPortraitOnly() {
        PlayerActivity screen = open(Audioplayer_1591844753_8a358ebbaa.class, 3);
        // 720 px wide: four 180 px columns come closest to half the 360 dp screen
        assertEquals(4, ((GridLayoutManager) trackList(screen).getLayoutManager()).getSpanCount());
        // Attached again, as when the screen is rebuilt, it keeps its count
        ViewGroup content = screen.findViewById(android.R.id.content);
        RecyclerView list = trackList(screen);
        content.removeView(list);
        content.addView(list);
        // The looper is run so that any layout work posted by the reattachment happens before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // setQualifiers applies to activities built afterwards, so the next screen is in
        // landscape, 640 dp wide.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        screen = open(Audioplayer_1591844753_8a358ebbaa.class, 3);
        // Two columns in landscape even though the screen is wider: width sets the count only in
        // portrait.
        assertEquals(2, ((GridLayoutManager) trackList(screen).getLayoutManager()).getSpanCount());
    }
}
