package com.solrara.lagubtskpop;

import android.widget.Toast;

final class Audioplayer_1591844690_62f79d02b7$19 implements Runnable
{
 final Audioplayer_1591844690_62f79d02b7 outer;
 Audioplayer_1591844690_62f79d02b7$19(Audioplayer_1591844690_62f79d02b7 activity) { super(); outer = activity; }
 @Override
 public final void run()
 {
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
