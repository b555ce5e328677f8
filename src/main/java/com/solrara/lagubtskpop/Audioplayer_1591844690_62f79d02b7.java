package com.solrara.lagubtskpop;

import android.content.Intent;

/**
 * A player screen whose playlist Audioplayer_1591844690_62f79d02b7_PlaylistManager loads, expands
 * and saves.
 */
public class Audioplayer_1591844690_62f79d02b7 extends PlayerActivity {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the track info of the fetched file for $17, or runs $18 when it isn't media.
     */
    static void applyFetchResult(Audioplayer_1591844690_62f79d02b7 outer, AudioItem audioItem,
                                 FetchResult result) {
        outer.readTrackInfo(result, new Audioplayer_1591844690_62f79d02b7$17(outer, audioItem),
                new Audioplayer_1591844690_62f79d02b7$18(outer, audioItem));
    }

    static void clearTrackFields(Audioplayer_1591844690_62f79d02b7 outer) {
        outer.trackTitle = outer.trackArtist = outer.trackAlbum = outer.trackGenre = "";
        outer.trackComment = outer.trackPath = "";
        outer.showingTrackInfo = false;
    }

    /**
     * Puts the track fields into dialog 2.
     */
    static void applyTrackItem(Audioplayer_1591844690_62f79d02b7 outer) {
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
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean showingTrackInfo;

    public Audioplayer_1591844690_62f79d02b7() {
        super(Audioplayer_1591844690_62f79d02b7_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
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
        return new Audioplayer_1591844690_62f79d02b7$16(this, item);
    }

    @Override
    Runnable createFetchFailure() {
        return new Audioplayer_1591844690_62f79d02b7$19(this);
    }
}
