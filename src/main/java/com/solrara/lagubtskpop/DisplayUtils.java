/*
 * Both helpers read the context's current resource Configuration and keep no state, so each call
 * reflects the configuration at that moment.
 */
package com.solrara.lagubtskpop;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen as the context's resources see it.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isPortrait(Context context) {
        // Landscape and undefined orientations both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The screen width in dp: 360 on a 720-pixel-wide screen of density 2.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
