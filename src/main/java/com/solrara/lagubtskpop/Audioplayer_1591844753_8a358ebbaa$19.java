package com.solrara.lagubtskpop;

import android.widget.Toast;

/* Anonymous class */
final class Audioplayer_1591844753_8a358ebbaa$19 implements Runnable {
    final Audioplayer_1591844753_8a358ebbaa outer;

    Audioplayer_1591844753_8a358ebbaa$19(Audioplayer_1591844753_8a358ebbaa outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // On failure the info fields stay untouched and dialog 2 is never shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
