package com.solrara.lagubtskpop;

/* Anonymous class */
final class Audioplayer_1591844753_8a358ebbaa$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1591844753_8a358ebbaa outer;

    Audioplayer_1591844753_8a358ebbaa$18(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // This is the same as the TrackInfo callback with no track info.
        outer.removeDialog(3);
        Audioplayer_1591844753_8a358ebbaa.clearTrackFields(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        Audioplayer_1591844753_8a358ebbaa.applyTrackItem(outer);
        outer.trackInfoReady = true;
        Audioplayer_1591844753_8a358ebbaa.refreshPanels(outer);
        outer.showDialog(2);
    }
}
