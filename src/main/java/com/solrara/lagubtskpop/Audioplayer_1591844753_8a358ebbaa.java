/*
 * Fills a track-info dialog for a PlayerActivity screen from the result of a fetch. The activity
 * gives PlayerActivity a FetchCallback for each AudioItem; onResult goes to applyFetchResult,
 * where readTrackInfo calls ShowTrackInfo with the track info, or ShowNotMediaInfo when the file
 * isn't media. Both reset the info fields, fill them, push them to the dialog with setTrackInfo,
 * set trackInfoReady, refresh the track list and show dialog 2. FetchFailure only removes dialog 3
 * and shows a toast. The playlist is read and set through the manager's getSharedPlaylist and
 * setSharedPlaylist.
 */
package com.solrara.lagubtskpop;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen whose playlist Audioplayer_1591844753_8a358ebbaa_PlaylistManager loads, expands
 * and saves.
 */
public class Audioplayer_1591844753_8a358ebbaa extends PlayerActivity {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the track info of the fetched file for ShowTrackInfo, or runs ShowNotMediaInfo when it
     * isn't media.
     */
    static void applyFetchResult(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem,
                                 FetchResult result) {
        // Each call makes new callbacks bound to this activity and item, so an answer fills in the
        // item it was asked for.
        outer.readTrackInfo(result, new ShowTrackInfo(outer, audioItem),
                new ShowNotMediaInfo(outer, audioItem));
    }

    static void clearTrackFields(Audioplayer_1591844753_8a358ebbaa outer) {
        // The chained assignment gives the four fields the same empty string; trackInfoReady stays
        // false until a callback sets it again.
        outer.infoTitle = outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        outer.infoComment = outer.infoPath = "";
        outer.trackInfoReady = false;
    }

    /**
     * Puts the track fields into dialog 2.
     */
    static void applyTrackItem(Audioplayer_1591844753_8a358ebbaa outer) {
        // Reads the info fields as they are at the moment of the call, so callbacks fill them
        // before calling this.
        outer.setTrackInfo(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre,
                outer.infoComment, outer.infoPath);
    }

    static void refreshPanels(Audioplayer_1591844753_8a358ebbaa outer) {
        // Only the track list is refreshed.
        outer.refreshTrackList();
    }

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    /**
     * The path or URL of the last fetch that failed.
     */
    String errorFileName;
    /**
     * The info fields start empty, are reset by clearTrackFields and keep the last track shown
     * until the next callback.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * True from the end of a callback's fill until the next clearTrackFields.
     */
    boolean trackInfoReady;

    public Audioplayer_1591844753_8a358ebbaa() {
        super(Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Loading and replacing the playlist go to static methods of the manager, so this activity
        // keeps no playlist field of its own.
        return Audioplayer_1591844753_8a358ebbaa_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1591844753_8a358ebbaa_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Fetcher.ResultCallback createFetchCallback(AudioItem item) {
        // A new callback for each request keeps every item paired with its own result.
        return new FetchCallback(this, item);
    }

    @Override
    Runnable createFetchFailure() {
        // Only removes dialog 3 and shows a toast when run.
        return new FetchFailure(this);
    }

    // --------------------------------------------------------------------------------------------
    // Local classes
    // --------------------------------------------------------------------------------------------

    /**
     * Forwards the fetch result for the item it was created with.
     */
    static final class FetchCallback implements Fetcher.ResultCallback {
        final Audioplayer_1591844753_8a358ebbaa outer;
        final AudioItem audioItem;

        FetchCallback(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(FetchResult result) {
            // outer is passed explicitly because applyFetchResult is static.
            Audioplayer_1591844753_8a358ebbaa.applyFetchResult(outer, audioItem, result);
        }

        @Override
        public final void onError(String filename, int errorType) {
            // Only these two error codes keep the file name.
            if (errorType == Fetcher.ERROR_NOT_DOWNLOADED ||
                    errorType == Fetcher.ERROR_NOT_READABLE)
                outer.errorFileName = filename;
        }
    }

    /**
     * Shows the track info read from the fetched file.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem audioItem;
        final Audioplayer_1591844753_8a358ebbaa outer;

        ShowTrackInfo(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before fields are refilled and dialog 2 is shown.
            outer.removeDialog(3);
            // Clearing also sets trackInfoReady to false until the end of this method.
            Audioplayer_1591844753_8a358ebbaa.clearTrackFields(outer);
            outer.infoTitle = audioItem.title;
            // A null trackInfo leaves empty strings rather than nulls in the info fields.
            if (trackInfo != null) {
                // The values are copied as trackInfo holds them, without any check for null.
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment field is always empty here.
            outer.infoComment = "";
            outer.infoPath = audioItem.path;
            // setTrackInfo gets the fields only after they are all filled.
            Audioplayer_1591844753_8a358ebbaa.applyTrackItem(outer);
            // Set before refreshPanels and showDialog, so both see the info as ready.
            outer.trackInfoReady = true;
            Audioplayer_1591844753_8a358ebbaa.refreshPanels(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows the title and path of a fetched file that isn't media.
     */
    static final class ShowNotMediaInfo implements Runnable {
        final AudioItem audioItem;
        final Audioplayer_1591844753_8a358ebbaa outer;

        ShowNotMediaInfo(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // This is the same as the TrackInfo callback with no track info.
            outer.removeDialog(3);
            Audioplayer_1591844753_8a358ebbaa.clearTrackFields(outer);
            // Only the title and path come from the item; every other field is empty.
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            // The path is copied as the item holds it, either a file path or a URL.
            outer.infoPath = audioItem.path;
            Audioplayer_1591844753_8a358ebbaa.applyTrackItem(outer);
            outer.trackInfoReady = true;
            Audioplayer_1591844753_8a358ebbaa.refreshPanels(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Tells that the track could not be fetched.
     */
    static final class FetchFailure implements Runnable {
        final Audioplayer_1591844753_8a358ebbaa outer;

        FetchFailure(Audioplayer_1591844753_8a358ebbaa outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // On failure the info fields stay untouched and dialog 2 is never shown.
            outer.removeDialog(3);
            // LENGTH_LONG keeps the message up longer than LENGTH_SHORT would.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
