package com.obvadex.petterapps.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its descriptor, which it closes. The callback gets
 * the result on the main thread, and nothing when the task was cancelled.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioInfo> {
    private static final String TAG = "AssetInfoTask";

    private final AudioObjectCallback callback;

    AssetInfoTask(final AudioObjectCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "no tags: " + e);
            return AudioInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioInfo audioInfo) {
        callback.onAudioObject(audioInfo);
    }
}
