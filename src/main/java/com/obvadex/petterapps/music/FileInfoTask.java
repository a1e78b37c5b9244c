/*
 * Reads the metadata tags of one location in the background with MediaMetadataRetriever, using the
 * URL form of setDataSource for http and https and the path form otherwise, and hands the
 * AudioInfo to the callback on the main thread. A null or empty location, or any runtime failure
 * while reading, yields AudioInfo.empty().
 */
package com.obvadex.petterapps.music;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a local file or an http(s) URL. The callback gets the result on the main
 * thread, and nothing when the task was cancelled.
 */
class FileInfoTask extends TrackInfoTask<String, AudioInfo> {
    private static final String TAG = "FileInfoTask";

    private final AudioObjectCallback callback;

    FileInfoTask(final AudioObjectCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(final String... params) {
        final String location = params[0];
        if (location == null || location.length() == 0) {
            return AudioInfo.empty();
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "no tags for " + location + ": " + e);
            return AudioInfo.empty();
        } finally {
            // Runs on success, on failure and after a caught exception alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final AudioInfo audioInfo) {
        callback.onAudioObject(audioInfo);
    }
}
