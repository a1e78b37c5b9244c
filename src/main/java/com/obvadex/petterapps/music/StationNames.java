package com.obvadex.petterapps.music;

import android.content.Context;

/**
 * The app plays one station, its own track list, named after the player screen.
 */
final class StationNames {
    private StationNames() {
    }

    static int defaultStationId(final Context context) {
        return 0;
    }

    static String nameOf(final Context context, final int stationId) {
        return context.getString(R.string.Audio618000_activity_title);
    }
}
