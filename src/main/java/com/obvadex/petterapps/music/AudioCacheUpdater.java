/*
 * Handles only SET_DOWNLOADED intents, one at a time on the IntentService worker thread, in the
 * foreground under the notification from AudioCacheSaver. It gets the map through
 * AudioCacheLoader.load, edits it and writes it back with AudioCacheSaver.save, then answers by
 * local broadcast. Intents with any other action get no answer.
 */
package com.obvadex.petterapps.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH (kept forever) in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current cache of AudioCacheService, and answers SAVED or ERROR. The map registered under
 * that name is used when there is one, else the file is loaded (or started anew when missing).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();
    private static final String ACTION_SET_DOWNLOADED = "com.obvadex.petterapps.music.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.obvadex.petterapps.music.extra.KEY";
    private static final String EXTRA_PATH = "com.obvadex.petterapps.music.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.obvadex.petterapps.music.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final Intent answer = new Intent();
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_KEY, key);
        try {
            // A map registered under that name is edited in place, so whoever holds it sees the
            // change; a freshly loaded map is private to this call.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    // Any IOException other than a missing file ends in the ERROR answer below.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the default capacity; save below
                    // then creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, and getFilePath later joins it to the cache
            // directory; for example, a path ending in "/audio/1a2b.mp3" stores "1a2b.mp3".
            map.setFileName(key, new File(path).getName());
            // Each setter creates the entry when it is missing. Keeping the entry forever stops
            // evictOldest from removing it and makes isCached true while its file name is not
            // empty.
            map.setKeepForever(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            answer.setAction(BROADCAST_PREFIX + "SAVED");
            answer.putExtra(EXTRA_PATH, path);
            // PATH, AUTOPLAY and the autoplay PendingIntent travel only with SAVED; the ERROR
            // answer carries just KEY.
            answer.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null)
                answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        } catch (IOException e) {
            answer.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
