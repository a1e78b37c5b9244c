package com.obvadex.petterapps.music;

import android.content.Context;

/**
 * The player settings; the screen's only player type is the stream player.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
