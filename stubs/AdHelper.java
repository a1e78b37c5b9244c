package com.obvadex.petterapps.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad and leaves the ad layout
 * as it is.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void show(final Activity activity, final LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
