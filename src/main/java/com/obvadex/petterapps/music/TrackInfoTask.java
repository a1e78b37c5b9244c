package com.obvadex.petterapps.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A cancellable track-info lookup run off the main thread. P is what it looks up (a location or
 * an asset's descriptor), R what it hands to its callback.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    private static final String TAG = "TrackInfoTask";

    /**
     * The tags of a retriever whose data source is set; AudioInfo.empty() when it has none.
     */
    static AudioInfo readTags(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return AudioInfo.empty();
        }
        return new AudioInfo(title, artist, album, year);
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "release: " + e);
        }
    }
}
