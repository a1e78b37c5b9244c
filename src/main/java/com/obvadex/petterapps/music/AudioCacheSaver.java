/*
 * Each request runs on the IntentService worker thread while the service is in the foreground,
 * from onStartCommand until onDestroy. save writes through AtomicFile, so the file on disk is
 * replaced only once the whole map has been written. AudioCacheUpdater shares save and
 * buildNotification. The answer's action is BROADCAST_PREFIX plus SAVED or ERROR, with FILENAME
 * attached so the receiver can tell which cache it concerns.
 */
package com.obvadex.petterapps.music;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the app's
 * files directory and answers SAVED or ERROR. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * A fixed int taken from the hash of the class name string, used for every startForeground
     * call of this service.
     */
    private static final int NOTIFICATION_ID = "AudioCacheSaver".hashCode();
    private static final String EXTRA_FILENAME = "com.obvadex.petterapps.music.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.obvadex.petterapps.music.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The minimal notification of the cache services, on the "audio_cache" channel.
     */
    static Notification buildNotification(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing; on older versions the channel id is
            // just passed to the builder.
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    static void save(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        final FileOutputStream out = file.startWrite();
        try {
            map.writeTo(out);
            // finishWrite commits the new file; until it runs, the previous contents stay in
            // place.
            file.finishWrite(out);
        } catch (IOException | RuntimeException e) {
            // failWrite discards the partial write and keeps the old file, and then the exception
            // goes on to the caller.
            file.failWrite(out);
            throw e;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before the intent is queued for onHandleIntent, so the service is in the foreground
        // while the write runs.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, so a name with no registered map answers ERROR just like a failed
        // write.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
