package com.solrara.lagubtskpop;

/* Anonymous class */
final class Audioplayer_1591844753_8a358ebbaa$17 implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audioplayer_1591844753_8a358ebbaa outer;

    Audioplayer_1591844753_8a358ebbaa$17(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before fields are refilled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1591844753_8a358ebbaa.clearTrackFields(outer);
        outer.infoTitle = audioItem.title;
        // A null trackInfo leaves empty strings rather than nulls in the info fields.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";   
        }
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        Audioplayer_1591844753_8a358ebbaa.applyTrackItem(outer);
        // Set before refreshPanels and showDialog, so both see the info as ready.
        outer.trackInfoReady = true;
        Audioplayer_1591844753_8a358ebbaa.refreshPanels(outer);
        outer.showDialog(2);
    }
}
