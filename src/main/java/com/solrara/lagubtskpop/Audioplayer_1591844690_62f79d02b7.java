/*
 * Fills a track-info dialog for a PlayerActivity screen. The activity gives PlayerActivity a
 * FetchCallback for each AudioItem; when the fetch returns, applyFetchResult has readTrackInfo
 * call ShowTrackInfo with the track info, or ShowNotMediaInfo for a file that isn't media. Both
 * reset the track fields, fill them again, push them to the dialog with setTrackInfo, refresh the
 * track list, remove dialog 3 and show dialog 2. FetchFailure only removes dialog 3 and shows a
 * toast, while onError keeps just the failing file name. The playlist is read and set through
 * static calls on Audioplayer_1591844690_62f79d02b7_PlaylistManager.
 */
package com.solrara.lagubtskpop;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen whose playlist Audioplayer_1591844690_62f79d02b7_PlaylistManager loads, expands
 * and saves.
 */
public class Audioplayer_1591844690_62f79d02b7 extends PlayerActivity {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the track info of the fetched file for ShowTrackInfo, or runs ShowNotMediaInfo when it
     * isn't media.
     */
    static void applyFetchResult(Audioplayer_1591844690_62f79d02b7 outer, AudioItem audioItem,
                                 FetchResult result) {
        // Each call makes new callbacks bound to this activity and this item, so an answer always
        // fills in the item it was asked for.
        outer.readTrackInfo(result, new ShowTrackInfo(outer, audioItem),
                new ShowNotMediaInfo(outer, audioItem));
    }

    static void clearTrackFields(Audioplayer_1591844690_62f79d02b7 outer) {
        // The chained assignment gives all four the same empty string; showingTrackInfo stays
        // false until a callback sets it again.
        outer.trackTitle = outer.trackArtist = outer.trackAlbum = outer.trackGenre = "";
        outer.trackComment = outer.trackPath = "";
        outer.showingTrackInfo = false;
    }

    /**
     * Puts the track fields into dialog 2.
     */
    static void applyTrackItem(Audioplayer_1591844690_62f79d02b7 outer) {
        // Reads the fields as they are at the moment of the call, so a callback must fill them
        // before calling this.
        outer.setTrackInfo(outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackGenre,
                outer.trackComment, outer.trackPath);
    }

    static void refreshPanels(Audioplayer_1591844690_62f79d02b7 outer) {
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
     * The track fields start empty, are reset by clearTrackFields and keep the last track shown
     * until the next callback.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * True from the end of a callback's fill until the next clearTrackFields.
     */
    boolean showingTrackInfo;

    public Audioplayer_1591844690_62f79d02b7() {
        super(Audioplayer_1591844690_62f79d02b7_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Loading, reading and replacing the playlist all go to static methods of the manager, so
        // this activity keeps no playlist field of its own.
        return Audioplayer_1591844690_62f79d02b7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1591844690_62f79d02b7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1591844690_62f79d02b7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.ResultCallback createFetchCallback(AudioItem item) {
        // A new callback for each request keeps every item paired with its own result.
        return new FetchCallback(this, item);
    }

    @Override
    Runnable createFetchFailure() {
        return new FetchFailure(this);
    }

    // --------------------------------------------------------------------------------------------
    // Local classes
    // --------------------------------------------------------------------------------------------

    /**
     * Forwards the fetch result for the item it was created with.
     */
    static final class FetchCallback implements Fetcher.ResultCallback {
        final Audioplayer_1591844690_62f79d02b7 outer;
        final AudioItem audioItem;

        FetchCallback(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) {
            super();
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void onError(String filename, int code) {
            // Only ERROR_NOT_DOWNLOADED and ERROR_NOT_READABLE record the filename; other codes
            // are ignored.
            if(code == Fetcher.ERROR_NOT_DOWNLOADED || code == Fetcher.ERROR_NOT_READABLE) {
                outer.errorFileName = filename;
            }
        }

        @Override
        public final void onResult(FetchResult result) {
            // The captured activity and item are passed on to the static helper.
            Audioplayer_1591844690_62f79d02b7.applyFetchResult(outer, audioItem, result);
        }
    }

    /**
     * Shows the track info read from the fetched file.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1591844690_62f79d02b7 outer;
        final AudioItem audioItem;

        ShowTrackInfo(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) {
            super();
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackinfo) {
            // Dialog 3 is removed first, then the fields are filled and dialog 2 is shown.
            outer.removeDialog(3);
            // Clearing also sets showingTrackInfo to false until the end of this method.
            Audioplayer_1591844690_62f79d02b7.clearTrackFields(outer);
            outer.trackTitle = audioItem.title;
            if(trackinfo != null) {
                // The values are copied as they come from trackinfo, without any check for null.
                outer.trackArtist = trackinfo.artist;
                outer.trackAlbum = trackinfo.album;
                outer.trackGenre = trackinfo.genre;
            } else {
                // With no track info, these are cleared so values from an earlier track do not
                // show.
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            // The comment field is always empty here.
            outer.trackComment = "";
            outer.trackPath = audioItem.path;
            Audioplayer_1591844690_62f79d02b7.applyTrackItem(outer);
            // Set after applyTrackItem and before refreshPanels and showDialog, so both of those
            // see it as true.
            outer.showingTrackInfo = true;
            Audioplayer_1591844690_62f79d02b7.refreshPanels(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows the title and path of a fetched file that isn't media.
     */
    static final class ShowNotMediaInfo implements Runnable {
        final Audioplayer_1591844690_62f79d02b7 outer;
        final AudioItem audioItem;

        ShowNotMediaInfo(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) {
            super();
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void run() {
            // Takes the same steps as ShowTrackInfo with null info: only the title and path come
            // from the item.
            outer.removeDialog(3);
            Audioplayer_1591844690_62f79d02b7.clearTrackFields(outer);
            outer.trackTitle = audioItem.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackPath = audioItem.path;
            Audioplayer_1591844690_62f79d02b7.applyTrackItem(outer);
            outer.showingTrackInfo = true;
            Audioplayer_1591844690_62f79d02b7.refreshPanels(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Tells that the track could not be fetched.
     */
    static final class FetchFailure implements Runnable {
        final Audioplayer_1591844690_62f79d02b7 outer;

        FetchFailure(Audioplayer_1591844690_62f79d02b7 activity) {
            super();
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Only a long toast is shown: the track fields, showingTrackInfo and dialog 2 stay as
            // they were.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
