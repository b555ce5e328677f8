package com.solrara.lagubtskpop;

final class Audioplayer_1591844690_62f79d02b7$17 implements TrackInfoCallback
{
 final Audioplayer_1591844690_62f79d02b7 outer;
 final AudioItem audioItem;
 Audioplayer_1591844690_62f79d02b7$17(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) { super(); outer = activity; audioItem = item; }
 @Override
 public final void onTrackInfo(final TrackInfo trackinfo)
 {
  outer.removeDialog(3);
  Audioplayer_1591844690_62f79d02b7.clearTrackFields(outer);
  outer.trackTitle = audioItem.title;
  if(trackinfo != null)
  {
   outer.trackArtist = trackinfo.artist;
   outer.trackAlbum = trackinfo.album;
   outer.trackGenre = trackinfo.genre;
  }
  else
  {
   // With no track info, these are cleared so values from an earlier track do not show.
   outer.trackArtist = "";
   outer.trackAlbum = "";
   outer.trackGenre = "";
  }
  outer.trackComment = "";
  outer.trackPath = audioItem.path;
  Audioplayer_1591844690_62f79d02b7.applyTrackItem(outer);
  outer.showingTrackInfo = true;
  Audioplayer_1591844690_62f79d02b7.refreshPanels(outer);
  outer.showDialog(2);
 }
}
