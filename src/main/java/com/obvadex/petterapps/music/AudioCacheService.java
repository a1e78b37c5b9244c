/*
 * Runs an Android service that holds one active audio cache map, downloads remote audio into it
 * and persists it by handing cache file names to separate saver, loader and updater services.
 * Requests arrive as onStartCommand actions or as bound calls on the public methods. The worker
 * services report back through local broadcasts to four inner receivers registered in onCreate,
 * which update item statuses, a set of pending download keys and a count of active downloads. The
 * service stays in the foreground until that count drops to zero, then saves the map if it
 * changed. Maps reach the workers through a static registry keyed by cache filename, and the map
 * counts as changed when its last change is newer than the start of the last successful save.
 */
package com.obvadex.petterapps.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CachingTask {
    /**
     * The channel is created in onCreate on Android O and later, and the shared notification
     * builder posts to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Process-wide registry of maps by cache filename. registerCache creates it lazily as a
     * ConcurrentHashMap, so it is null until the first registration, and findCache returns null
     * until then. Worker services receive only a filename, so a map is put here before a worker is
     * started (see startSave).
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    private CachingTask.StatusCallback externalListener;
    /**
     * An empty string means no save is in flight; AudioCacheSaverReceiver ignores results that
     * name any other file.
     */
    private String savingFilename; // the cache filename that is being currently saved
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * An empty string means no load is in flight; load results for other names are ignored unless
     * they match currentFilename.
     */
    private String loadingFilename; // the cache filename that is being currently loaded
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * showForegroundNotification raises it once per started download, and each finished, cancelled
     * or failed own download lowers it; it is clamped at zero before stopForeground.
     */
    private int activeDownloads; // number of active downloads, the service stays in foreground while there are any
    /**
     * Set by every status change, by setSavedPosition and after a load or merge, and compared with
     * lastSaveTime in isDirty.
     */
    private long lastChangeTime;
    /**
     * Set only to saveStartTime, and only when the save of savingFilename succeeds, so a failed or
     * cancelled save leaves the map dirty.
     */
    private long lastSaveTime;
    private long saveStartTime; // when the save in flight was started
    /**
     * Null whenever empty: each removal that empties the set drops it, and trackPending creates it
     * again. Callers therefore go through isPending rather than reading the set directly.
     */
    private Set<String> pendingDownloads; // downloads started but not finished yet
    /**
     * Name of the cache file the active map belongs to. download() stamps it into each request so
     * the downloader receiver can tell its own events apart. It stays empty until switchCache sets
     * it.
     */
    String currentFilename = "";
    private String pendingLoad = ""; // the cache filename to load, delayed by the saving of the existing one

    // deletion results of the cache items
    private AudioCacheMap.OnDeleteListener mapListener = new AudioCacheMap.OnDeleteListener() {
        // Passed to each map this service creates and set as the delete listener of each map it
        // adopts. A failed deletion becomes an ERROR broadcast with a localized message naming the
        // path.
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built together with the instance, before onCreate. onCreate replaces it only when it is null
     * or AudioCacheMap.EMPTY, and then attaches the status callback.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    // status changes of the cache items
    private CachingTask.StatusCallback statusListener = new CachingTask.StatusCallback() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Installed as the statusCallback of the active map. Stamping lastChangeTime makes
            // isDirty true, so any status change is enough for the next conditional save to write
            // the map.
            lastChangeTime = System.currentTimeMillis();
            final Intent answer = new Intent();
            answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.STATUS_CHANGE");
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra("com.obvadex.petterapps.music.extra.STATUS", status.name());
            answer.putExtra("com.obvadex.petterapps.music.extra.FILE", key);
            broadcastManager.sendBroadcast(answer);
            // notify the external callback
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Used as the size for every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * shown notification, so only one notification stays visible while the count grows.
     */
    private void showForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, so registerCache(name, null) unregisters a file, and null or
     * empty filenames are ignored. Example: after registerCache("a", m), findCache("a") returns m.
     */
    public static void registerCache(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;
        if (map != null)
            caches.put(filename, map);
        else
            caches.remove(filename);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the private
     * preferences file "AudioCacheService". Returns false when the flag was never written or the
     * filename is empty.
     */
    static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Does nothing for an empty name, a null map or a file that is already being saved, so
     * repeated save requests made while one runs collapse into one. The map is registered under
     * the filename first because the intent carries only the name. saveStartTime is taken here so
     * that changes made after this point stay dirty even after the save reports success.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.obvadex.petterapps.music.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // From Android O on, a service started from the background must be started with
            // startForegroundService. ContextCompat falls back to startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap findCache(final String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * Stores a per-filename flag with apply, which writes asynchronously; a later isMarkedNotFound
     * for the same name returns true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map to currentFilename only if something changed since the start of the
     * last successful save. It is called when the last own download ends and on destroy.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Sent by download() when the item is already cached and its file exists.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", key);
        answer.putExtra("com.obvadex.petterapps.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Example: a change at t=100, a save started at t=200 and another change at t=250. After the
     * save succeeds, lastSaveTime is 200, and since 250 > 200 the map is still dirty.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share the
     * same title, icon and ongoing, alert-once flags. Callers set only the content text and the
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * The set is created on first use because finished downloads set it back to null once it
     * empties.
     */
    private void trackPending(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Saves the active map under any filename; that name becomes savingFilename until the saver
     * reports back.
     */
    final void saveCache(final String filename) {
        startSave(filename, cache);
    }

    // caching interface methods
    public final void setItemSize(final String key, final int size) {
        // These item setters do nothing when cache is null, which is the case after onDestroy.
        if (cache != null)
            cache.setSize(key, size);
    }

    public final void setItemStatusAndSize(final String key, final int size, final CacheItem.Status status) {
        if (cache != null)
            cache.setSizeAndStatus(key, size, status);
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Stores the playback position of key. It counts as a change, so the next save writes it.
     */
    public final void setSavedPosition(final String key, final int position) {
        if (cache != null) {
            cache.setSavedPosition(key, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    // broadcast methods
    final void broadcastDownloaded(final String key, final String path) {
        // Sent for this service's own downloads and for items updated in another cache, carrying
        // the remote key and the local path.
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.DOWNLOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", key);
        answer.putExtra("com.obvadex.petterapps.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Handles the results of AudioCacheUpdater, which is started for downloads that belong to
     * another cache file. SAVED, CANCELLED and ERROR each end this service's pending download for
     * the key, if there is one, and lower the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.obvadex.petterapps.music.extra.PATH");
                    // should we fire the pending auto-play action?
                    if (intent.getBooleanExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", false)) {
                        // dispatch!
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT");
                        // The autoplay PendingIntent is fired before any bookkeeping; if it has
                        // been cancelled, the failure is ignored.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // was this update part of a download of this service?
                    if (isPending(key)) {
                        // no longer a pending download
                        if (pendingDownloads != null) {
                            // The key is removed here, so isPending is false for any repeated
                            // result for the same key.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Sent before the count is lowered, so listeners hear of the file before
                        // the foreground state can end.
                        broadcastDownloaded(key, path);
                        // update the number of active downloads
                        --activeDownloads;
                        // When the last active download ends, the count is reset to zero in case
                        // it went below, the map is saved if dirty, and the foreground
                        // notification is removed. Every other path that finishes, cancels or
                        // fails a download closes with the same block.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // Results for keys this service did not download are still announced, but
                        // they leave the count and the foreground state alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.KEY");
                // Only keys still pending here count; other cancellations are dropped without a
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.KEY");
                // As with a cancellation, an error only ends this service's pending download; this
                // branch sends no error broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is accepted when its cache filename matches
     * currentFilename or the active map already holds the key, so downloads started for other
     * cache files still update items this map shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFilename into each request, so thisCache is true for requests
            // made while the current map was active. It is false when the extra is missing.
            final boolean thisCache = (filename != null && filename.equals(currentFilename));
            // the download has started
            if ("com.obvadex.petterapps.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (thisCache || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.obvadex.petterapps.music.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Marks the key as pending, so later results for it pass the isPending
                        // checks.
                        trackPending(key);
                        final Intent answer = new Intent();
                        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.DOWNLOADING");
                        answer.addCategory(Intent.CATEGORY_DEFAULT);
                        answer.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", key);
                        answer.putExtra("com.obvadex.petterapps.music.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(answer);
                    }
                }
            }
            // the file was downloaded
            if ("com.obvadex.petterapps.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // discard if not for this cache
                    if (thisCache || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.obvadex.petterapps.music.extra.TO_PATH");
                        // Downloaded files are pinned with keepForever; deleteCache clears the pin
                        // when it removes the file.
                        cache.setKeepForever(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // should we fire the pending auto-play action?
                        if (intent.getBooleanExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", false)) {
                            // dispatch!
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // downloads requested in other caches shouldn't modify the active download
                        boolean thisDownload = thisCache || isPending(key);
                        // no longer a pending download
                        if (pendingDownloads != null) {
                            // thisDownload is computed just above, before this removal, because
                            // isPending is always false for the key afterwards.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Sent for every accepted download, whether or not this service started
                        // it.
                        broadcastDownloaded(key, path);
                        // update the number of active downloads - but only if it wasn't initiated
                        // from another cache
                        if (thisDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache: update that cache too
                    if (!thisCache) {
                        // Runs even when the active map did not accept the event. A download made
                        // for another cache file is then written into that file by
                        // AudioCacheUpdater, whose result comes back to AudioCacheUpdaterReceiver.
                        final String path = intent.getStringExtra("com.obvadex.petterapps.music.extra.TO_PATH");
                        // The event is forwarded only when the cache filename, key and target path
                        // are all non-empty, so a download without a cache filename is not
                        // forwarded.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            // Starts the updater with the SET_DOWNLOADED action. The downloader's
                            // extras are copied first and the filename, key and path are written
                            // after them, so these three override any extras of the same name.
                            final Intent updateIntent = new Intent("com.obvadex.petterapps.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // use the original extras (e.g. autoplay params if specified)
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // ensure that these absolute values are not modified
                            updateIntent.putExtra("com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.obvadex.petterapps.music.extra.KEY", key);
                            updateIntent.putExtra("com.obvadex.petterapps.music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // download progress
            else if ("com.obvadex.petterapps.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // discard if not for this cache
                    if (thisCache || cache.hasItem(key)) {
                        // Both byte counts default to 0 when absent and are cast to int for the
                        // progress bar.
                        final long progress = intent.getLongExtra("com.obvadex.petterapps.music.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.obvadex.petterapps.music.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.obvadex.petterapps.music.extra.TO_PATH");
                        if (path == null)
                            path = "";
                        else {
                            // Shows only the last path segment: "/music/a/song.mp3" gives
                            // "song.mp3". A backslash is looked for only when there is no '/', and
                            // a path without separators is shown whole.
                            final int idx1 = path.lastIndexOf('/');
                            final int idx = (idx1 >= 0) ? idx1 : path.lastIndexOf('\\');
                            if (idx >= 0)
                                path = path.substring(idx + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so progress replaces the
                        // notification set by startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // a download has been cancelled
            else if ("com.obvadex.petterapps.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // discard if not for this cache
                    if (thisCache || cache.hasItem(key)) {
                        // A cancelled item keeps its entry with status CANCELLED, and no broadcast
                        // is sent for the cancellation.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // A thisCache event counts as this service's own even when its key is no
                        // longer pending.
                        boolean thisDownload = thisCache || isPending(key);
                        // no longer a pending download
                        if (thisDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // a download has failed
            else if ("com.obvadex.petterapps.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // discard if not for this cache
                    if (thisCache || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        final String msg = intent.getStringExtra("com.obvadex.petterapps.music.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it in the FILE extra;
                        // without one, broadcastError sends an empty FILE extra.
                        if (msg != null && msg.length() > 0) {
                            final Intent answer = new Intent();
                            answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.ERROR");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            answer.putExtra("com.obvadex.petterapps.music.extra.FILE", msg);
                            broadcastManager.sendBroadcast(answer);
                        } else
                            broadcastError();
                        boolean thisDownload = thisCache || isPending(key);
                        // no longer a pending download
                        if (thisDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename is taken, and each such
     * result clears savingFilename, so a new save can start, then runs a load deferred in
     * pendingLoad if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // the file was saved
            if ("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran are after its start, so they stay unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent answer = new Intent();
                    answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.SAVED");
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra("com.obvadex.petterapps.music.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(answer);
                    // Cleared before the deferred load starts; loadCache also clears pendingLoad
                    // when the names match.
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // the file save has been cancelled
            else if ("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and
                    // the next conditional save tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // the file save has failed
            else if ("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save likewise keeps the map dirty.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another cache file
     * into the active map and removes that file. A plain LOADED for currentFilename makes the
     * loaded map active. Other results count only when they match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // the file was loaded
            if ("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // merge the loaded cache into the current one and delete its file
                    if (intent.getBooleanExtra("com.obvadex.petterapps.music.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself, and nothing happens when
                        // the registry holds no map for the loaded name.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap map = AudioCacheService.findCache(filename);
                            if (map != null) {
                                // The loaded map is adopted: its listeners become this service's,
                                // the current map's entries are merged into it, and it is
                                // registered under currentFilename, so it takes the place of the
                                // current file's map.
                                map.deleteListener = mapListener;
                                map.statusCallback = statusListener;
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);
                                cache = map;
                                registerCache(currentFilename, cache);
                                // and delete the merged file
                                final File localFile = getFileStreamPath(filename);
                                final String path = localFile.getAbsolutePath();
                                if (localFile.exists())
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(final boolean success) {
                                            // nothing to do once the file is deleted
                                        }
                                    }).execute(path);
                                // The merged file is flagged as not found and dropped from the
                                // registry, so isMarkedNotFound reports it as gone and findCache
                                // no longer returns its map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                // Marks the merged map dirty, so the next save writes the combined
                                // entries to currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        // Merge results always stop here, and loadingFilename is not cleared for
                        // them.
                        return;
                    }
                    // A plain load takes effect only while its file is still the current one.
                    // switchCache is called with merging on, so entries added to the active map
                    // while the load ran are kept.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load that finishes after currentFilename has moved on is dropped, and
                        // only the in-flight marker is cleared.
                        loadingFilename = "";
                    }
                }
            }
            // the file load has been cancelled
            else if ("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // the file was not found
            else if ("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                // a missing file to merge is only remembered
                if (intent.getBooleanExtra("com.obvadex.petterapps.music.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load, a missing file is only remembered in preferences, and no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // the file load has failed
            else if ("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
                // errors of a file to merge are ignored
                if (intent.getBooleanExtra("com.obvadex.petterapps.music.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Returns true when the key is already downloading here, when it is cached and its file exists
     * (status set to READY and ALREADY_IN_CACHE sent), or when a new download was started. Returns
     * false for a null or empty key, a missing map or no network. overwrite only bypasses the
     * cached check.
     */
    public final boolean download(String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (isPending(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // already in cache?
            if (!overwrite && cache.isCached(fromUri)) {
                // check if the file actually exists, or we might be out of sync
                final String path = cache.getFilePath(fromUri);
                // The map may list a file that is gone from storage; in that case the item is
                // downloaded again instead of being reported as cached.
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (Utils.isNetworkAvailable()) {
                // start a foreground service while downloading
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The service enters the foreground and counts the download before the downloader
                // starts; each result path in the receivers lowers the count again.
                showForegroundNotification(notification);
                // queued
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // make sure the cache directory exists
                new File(cache.getDirectory()).mkdirs();
                // generate a local filename to save
                final String path = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, path);
                // start the actual download
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.obvadex.petterapps.music.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.obvadex.petterapps.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", autoPlay);
                // Lets FileDownloaderReceiver match results to the map that was active when the
                // request was made.
                intent.putExtra("com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.obvadex.petterapps.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.obvadex.petterapps.music.extra.OVERWRITE", false);
                // HTML files are not audio
                final ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.obvadex.petterapps.music.extra.UNACCEPTABLE_MIME_TYPES", list);
                // This service has already called startForeground above, and the downloader is
                // started with plain startService.
                startService(intent);
                // Tracked after the start, so later results for this key count as this service's
                // own through isPending, and a second download call for it returns true early.
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for the filename unless that same file is already loading. The
     * result reaches AudioCacheLoaderReceiver, which acts only when the name matches
     * loadingFilename or currentFilename.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obvadex.petterapps.music.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A load deferred for the same file is now satisfied.
                if (filename.equals(pendingLoad))
                    pendingLoad = "";
            }
        }
    }

    @Override
    public final void setKeepForever(final String key, final boolean keepForever) {
        if (cache != null)
            cache.setKeepForever(key, keepForever);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.DELETED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", key);
        answer.putExtra("com.obvadex.petterapps.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(answer);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when new clients bind after all earlier ones
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // use onRebind(intent) to capture restarts
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; creating a channel that already
        // exists does not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map, so this only replaces a null map or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        // The status callback is attached here, not in the initializer, so status changes mark the
        // map dirty only after the service has been created.
        cache.statusCallback = statusListener;
        // register the receivers
        IntentFilter filter;
        // Each receiver is registered at most once; the null checks pair with onDestroy, which
        // unregisters each receiver and nulls it.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.obvadex.petterapps.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvadex.petterapps.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvadex.petterapps.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvadex.petterapps.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvadex.petterapps.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in flight when the receiver starts listening; loadingFilename
                // is reset the same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvadex.petterapps.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Expects a non-null intent that carries an action. START and SET_ITEM only make sure the
     * service is running. With START_NOT_STICKY, the system does not recreate the service after
     * killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.obvadex.petterapps.music.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.obvadex.petterapps.music.AudioCache.action.SAVE_CACHE")) {
            // With ONLY_IF_CHANGED the save runs only when isDirty is true; without it the save
            // always starts, still subject to startSave's guards against an empty name or a save
            // already running for that file.
            String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
            // if filename was not given, default to current cache file
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // if we haven't changed since the last save, we do nothing
            if (!intent.getBooleanExtra("com.obvadex.petterapps.music.extra.ONLY_IF_CHANGED", false) || isDirty())
                saveCache(filename);
        } else if (action.equals("com.obvadex.petterapps.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obvadex.petterapps.music.extra.FILENAME");
            // if filename was not given, default to current cache file
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // loadCache ignores an empty name when there is no current file.
            loadCache(filename);
        } else if (action.equals("com.obvadex.petterapps.music.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.obvadex.petterapps.music.AudioCache.action.DOWNLOAD")) {
            // The boolean result is not used here; callers learn the outcome from the broadcasts.
            download(intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI"),
                     intent.getBooleanExtra("com.obvadex.petterapps.music.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.obvadex.petterapps.music.AudioCache.action.DELETE")) {
            // Removes the downloaded file of the single item keyed by FROM_URI.
            deleteCache(intent.getStringExtra("com.obvadex.petterapps.music.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // unregister the receivers
        if (downloaderReceiver != null) {
            // The receivers are unregistered before the final save request, so this instance does
            // not handle that save's result.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save a last time if anything changed
        saveCurrent();
        // After the final save request the map's callbacks are dropped and the field is cleared,
        // so later calls to the public methods do nothing or return empty values.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone; the getters below return
     * false or "" in the same case.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    public final boolean isCached(final String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    public final String getFilePath(final String key) {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    public final String getFileName(final String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    /**
     * Sent after a plain load of the current file and after a merge, naming the file that was
     * read.
     */
    final void broadcastLoaded(final String filename) {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.LOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Used for both cancelled saves and cancelled loads, keyed by the cache filename.
     */
    final void broadcastCancelled(final String filename) {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.CANCELLED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * A generic failure: an ERROR broadcast with an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.FILE", "");
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * Unlike broadcastError, puts the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent answer = new Intent();
        answer.setAction("com.obvadex.petterapps.music.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obvadex.petterapps.music.extra.ERROR_MESSAGE", message);
        answer.putExtra("com.obvadex.petterapps.music.extra.FILE", file);
        broadcastManager.sendBroadcast(answer);
    }

    /**
     * When no map is registered for filename, a fresh empty map becomes active, is registered and
     * a load of the file starts; the previous map is replaced without merging. Otherwise the
     * registered map is adopted and, with mergeExisting, the current entries are merged into it.
     * currentFilename is set last in both cases.
     */
    final void switchCache(final String filename, final boolean mergeExisting) {
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cache.statusCallback = statusListener;
            AudioCacheService.registerCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusCallback = statusListener;
            if (mergeExisting && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns false for a null key or when no downloads are pending.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    //region Interface methods

    public final boolean downloadAudio(final String fromUri) {
        // A plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * A true result only means a cached key was handled; the outcome of an actual file deletion
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (Utils.isNetworkAvailable() && cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                // onDestroy clears the field before a late result, so the callback keeps this map
                final AudioCacheMap map = cache;
                // On a successful deletion the pin is cleared and the status reset to READY; when
                // the file is already missing from storage, the same reset happens at once and no
                // broadcast is sent.
                if (path != null && path.length() > 0) {
                    // is the file *really* here?
                    if (new File(path).exists())
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(final boolean success) {
                                    // check the result
                                    if (success) {
                                        // remove this item from the keep forever set
                                        map.setKeepForever(key, false);
                                        // reset the item status
                                        map.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                    else {
                        // remove this item from the keep forever set
                        cache.setKeepForever(key, false);
                        // reset the item status
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once the service has been destroyed.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    //endregion
}
