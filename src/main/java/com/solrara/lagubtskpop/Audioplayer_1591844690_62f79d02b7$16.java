package com.solrara.lagubtskpop;

/**
 * Forwards the fetch result for the item it was created with.
 */
final class Audioplayer_1591844690_62f79d02b7$16 implements Fetcher.ResultCallback
{
 final Audioplayer_1591844690_62f79d02b7 outer;
 final AudioItem audioItem;
 Audioplayer_1591844690_62f79d02b7$16(Audioplayer_1591844690_62f79d02b7 activity, AudioItem item) { super(); outer = activity; audioItem = item; }
 @Override
 public final void onError(String filename, int code)
 {
  // Only codes -3 and -1 record the filename; other codes are ignored.
  if(code == -3 || code == -1)
  {
   outer.errorFileName = filename;
  }
 }
 @Override
 public final void onResult(FetchResult result) { Audioplayer_1591844690_62f79d02b7.applyFetchResult(outer, audioItem, result); }
}
