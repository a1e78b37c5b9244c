/*
 * Each request runs on the IntentService worker thread. load reads the map through AtomicFile, and
 * onHandleIntent registers it with AudioCacheService under the same file name. It then answers by
 * local broadcast, whose action is BROADCAST_PREFIX plus the result word, for example
 * "…AudioCacheLoader.broadcast.LOADED". AudioCacheUpdater reuses load for the files it edits.
 */
package com.obvadex.petterapps.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a file in the app's files directory, registers it with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obvadex.petterapps.music.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obvadex.petterapps.music.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.obvadex.petterapps.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        // A fresh map with the default capacity and no delete listener; the entries read in are
        // added without callbacks.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            // registerCache runs only when load returned; on any failure nothing is registered
            // under the name.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not acted on here, only sent back so the receiver knows what it
        // asked for.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
