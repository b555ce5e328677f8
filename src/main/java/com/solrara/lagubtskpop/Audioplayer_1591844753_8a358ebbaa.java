package com.solrara.lagubtskpop;

import android.content.Intent;

/**
 * A player screen whose playlist Audioplayer_1591844753_8a358ebbaa_PlaylistManager loads, expands
 * and saves.
 */
public class Audioplayer_1591844753_8a358ebbaa extends PlayerActivity {

    // --------------------------------------------------------------------------------------------
    // Static class members
    // --------------------------------------------------------------------------------------------

    /**
     * Reads the track info of the fetched file for $17, or runs $18 when it isn't media.
     */
    static void applyFetchResult(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem,
                                 FetchResult result) {
        outer.readTrackInfo(result, new Audioplayer_1591844753_8a358ebbaa$17(outer, audioItem),
                new Audioplayer_1591844753_8a358ebbaa$18(outer, audioItem));
    }

    static void clearTrackFields(Audioplayer_1591844753_8a358ebbaa outer) {
        outer.infoTitle = outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        outer.infoComment = outer.infoPath = "";
        outer.trackInfoReady = false;
    }

    /**
     * Puts the track fields into dialog 2.
     */
    static void applyTrackItem(Audioplayer_1591844753_8a358ebbaa outer) {
        outer.setTrackInfo(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre,
                outer.infoComment, outer.infoPath);
    }

    static void refreshPanels(Audioplayer_1591844753_8a358ebbaa outer) {
        outer.refreshTrackList();
    }

    // --------------------------------------------------------------------------------------------
    // Instance members
    // --------------------------------------------------------------------------------------------

    /**
     * The path or URL of the last fetch that failed.
     */
    String fetchErrorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoReady;

    public Audioplayer_1591844753_8a358ebbaa() {
        super(Audioplayer_1591844753_8a358ebbaa_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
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
        return new Audioplayer_1591844753_8a358ebbaa$16(this, item);
    }

    @Override
    Runnable createFetchFailure() {
        return new Audioplayer_1591844753_8a358ebbaa$19(this);
    }
}
