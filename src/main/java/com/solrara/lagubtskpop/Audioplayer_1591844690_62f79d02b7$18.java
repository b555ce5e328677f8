package com.solrara.lagubtskpop;

final class Audioplayer_1591844690_62f79d02b7$18 implements Runnable
{
 final Audioplayer_1591844690_62f79d02b7 outer;
 final AudioItem audioItem;
 Audioplayer_1591844690_62f79d02b7$18(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) { super(); outer = activity; audioItem = item; }
 @Override
 public final void run()
 {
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
