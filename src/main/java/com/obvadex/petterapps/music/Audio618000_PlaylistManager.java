/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file with an optional
 * age limit, saves the current playlist, and expands the current playlist with string-array
 * resources into a fuller Playlist. Each step records a LoadStatus both in a volatile field and in
 * a private SharedPreferences file, so the static isLoading, isSaving and isExpanding helpers can
 * read progress through any ContextWrapper. Results go out as LocalBroadcastManager broadcasts.
 * Successful loads and expansions first replace the static currentPlaylist, which later SAVE and
 * EXPAND requests work on. A CANCEL intent is handled in onStartCommand, outside the worker queue,
 * by flagging and cancelling the active loader or expander.
 */
package com.obvadex.petterapps.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obvadex.petterapps.music.Playlist.PlaylistExpander;
import com.obvadex.petterapps.music.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 *  Service class for the loading, expanding and saving of Playlist content
 */
public class Audio618000_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio618000_PlaylistManager() {
        super("Audio618000_PlaylistManager");
    }

    /**
     * Returns UNKNOWN while the preference file has no status yet; otherwise valueOf parses the
     * stored name, and it throws IllegalArgumentException for text that is not a LoadStatus
     * constant name. Within this class the key is written only by persistStatus, using name().
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        String statusStr;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY)) {
            statusStr = sharedPrefs.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Lets other classes build or match intent actions under the same prefix as the constants
     * below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Counts EXPANDING as loading, so a caller polling during an expansion sees true here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus statusValue = readStatus(contextWrapper);
        return (statusValue == LoadStatus.LOADING || statusValue == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving as well, so during an expansion isLoading, isSaving and
     * isExpanding all return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus statusValue = readStatus(contextWrapper);
        return (statusValue == LoadStatus.SAVING
                || statusValue == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus statusValue = readStatus(contextWrapper);
        return statusValue == LoadStatus.EXPANDING;
    }

    /**
     * Static and not synchronized: the value is shared by every instance and by callers on other
     * threads, and it is replaced on the worker thread by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * The public broadcast actions and extras form the contract with receivers; the load, save and
     * cancel actions stay private, so load intents come from createLoadIntent.
     */
    private static final String ACTION_PREFIX = "com.obvadex.petterapps.music.Audio618000.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_ERROR =  ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.obvadex.petterapps.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.obvadex.petterapps.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =  "com.obvadex.petterapps.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =  "com.obvadex.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =  "com.obvadex.petterapps.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "com.obvadex.petterapps.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.obvadex.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.obvadex.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.obvadex.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLISTMANAGER_PREFERENCES = "com.obvadex.petterapps.music.Audio618000.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Process-wide playlist that SAVE writes out and EXPAND reads as its source; it is null until
     * a load or expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into these
     * fields while onHandleIntent uses them on the worker thread; loader is also reused by
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Obtained in onCreate, so the broadcast helpers rely on the service having been created
     * first.
     */
    private LocalBroadcastManager broadcaster = null;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or parse is marked cancelled, but not while status is SAVING, because
        // savePlaylist stores its saving loader in the same field.
        if (status != LoadStatus.SAVING && loader != null
                && (loader.state == PlaylistLoader.LoaderState.READING
                || loader.state == PlaylistLoader.LoaderState.PARSING)) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is running or waiting is cancelled so its work stops with the service.
        if (expander != null
                && (expander.expanderState == PlaylistExpander.ExpanderState.RUNNING
                || expander.expanderState == PlaylistExpander.ExpanderState.WAITING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation so status readers see the request at once;
            // loadPlaylist then overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) { // sanity check
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // A cancel flag, or a loader or expander reporting isFinished, wins over any result;
            // the expander test sees any expander left from an earlier EXPAND handled by this
            // instance. When the load gave null, the not-loaded broadcast carries the status, e.g.
            // STALE for a file past the age limit or NOT_FOUND.
            if (cancelled || (loader != null && loader.isFinished())
                    || (expander != null && expander.isFinished())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                broadcastPlaylistLoaded(filename, newPlaylist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the static current playlist; savePlaylist reports ERROR_SAVING if it is
            // null or the filename is null or empty.
            setStatus(LoadStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // no-op: handled in onStartCommand
        } else if (ACTION_EXPAND.equals(action)) {
            // The four resource ids must name string-array resources; a missing extra leaves 0.
            setStatus(LoadStatus.EXPANDING);
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag; a null
            // filename passes the first test, and savePlaylist then answers it with ERROR_SAVING.
            final boolean storeResult = (!"".equals(outputFile))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // Reads the static field once into a local of the same name, so a replacement during
            // the expansion does not change the source.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.playlistId;

            // A cancel received before this point ends the request before any resources are read.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.playlistId);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new expander is stored in the field before expand runs, so a CANCEL
                    // arriving meanwhile can reach it through onStartCommand.
                    expander = new PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
                    if (expander != null) {
                        final String[] fileNames
                                = resources.getStringArray(filesResId);
                        final String[] titles
                                = resources.getStringArray(titlesResId);
                        final String[] descriptions
                                = resources.getStringArray(descriptionResId);
                        final String[] track_sources
                                = resources.getStringArray(trackTypeResId);
                        // Metadata not passed to expand is copied from the source, so the built
                        // playlist keeps its folder, description, author and version.
                        expander.folderPath = currentPlaylist.folderPath;
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.version = currentPlaylist.version;
                        expandedPlaylist
                                = expander.expand(fileNames, titles, descriptions, track_sources).build();
                    }
                }
            }
            // An expander reporting isFinished after expand is treated as cancelled, even if a
            // playlist was built.
            if (this.expander != null && this.expander.isFinished()) { // sanity
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // AudioService is notified before the broadcast, and broadcastPlaylistExpanded
                // makes the result the current playlist; the optional save then moves status on to
                // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (storeResult) {
                    savePlaylist(expandedPlaylist, outputFile);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService receives onStartCommand on the main thread, so a CANCEL takes effect here
        // at once instead of waiting behind queued work. It sets the volatile flag, cancels the
        // loader and expander, and asks the service to stop; onDestroy then repeats its own
        // cancellation checks.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent to load a Playlist from a file.
     * @param filename the name of the file
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the age check in loadPlaylist, so these loads accept a file of any
        // age; the one-day default in onHandleIntent applies only when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio618000_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the content of a file in the Playlist structure, if the file is not
     * older than the supplied maxAge (in milliseconds)
     * @param maxAgeInMilliSeconds maximum age of the file in milliseconds; if 0 or less the file age is not checked
     * @return an instance of Playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist newPlaylist = null;
        // A fresh loader per call replaces any previous one, so onStartCommand and onDestroy act
        // on the current load.
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A FAILED state returns null with the status ERROR_LOADING.
                if (!loader.isFinished() && loader.state != PlaylistLoader.LoaderState.FAILED) {
                    // success
                    long fileAge = currentTime - loader.loadTime;
                    // Example: with a limit of 86400000 and loadTime 90000000 ms before
                    // currentTime, fileAge exceeds the limit, so status becomes STALE and null is
                    // returned; when a limit is set, a negative age (loadTime after currentTime)
                    // is rejected too.
                    if (maxAgeInMilliSeconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliSeconds)) {
                        newPlaylist = new Playlist(this.loader, this);
                        setStatus(LoadStatus.FRESH);
                        // Only fresh playlists reach AudioService; stale ones are never handed on.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.state == PlaylistLoader.LoaderState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than ERROR_LOADING; this catch has to
                // come before the IOException one, since FileNotFoundException is its subclass.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return  newPlaylist;
    }

    /**
     * Stores a Playlist instance in a file
     */
    private void savePlaylist(Playlist newPlaylist, String outputFilePath) {
        // A null playlist or a null or empty path falls through to ERROR_SAVING and an error
        // broadcast with the path.
        if (newPlaylist != null && outputFilePath != null && !"".equals(outputFilePath)) {
            setStatus(LoadStatus.SAVING);
            // The saving loader goes into the shared loader field, which is why onDestroy skips
            // loader cancellation while status is SAVING.
            this.loader = new PlaylistLoader(newPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, outputFilePath);
                    // SAVED and its broadcast follow only a save that threw no IOException; the
                    // return skips the error path below.
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(outputFilePath);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(outputFilePath, null);
    }

    /**
     * Convenience method to store the latest load status in the preferences
     */
    private void setStatus(LoadStatus newStatus) {
        // Field and preference are updated together: the field feeds the EXTRA_STATUS of
        // broadcasts, and the preference feeds the static status helpers.
        this.status = newStatus;
        persistStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String outputFilePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, outputFilePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the String value of the Status enum value in the preferences under the given key
     */
    private void persistStatus(String key, LoadStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                sharedPrefsEditor.commit();
            }
        }
    }

    private void broadcastError(String outputFilePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, e.g. CANCELLED_LOADING,
        // ERROR_SAVING or ERROR_EXPANDING; the filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (outputFilePath != null) {
            intent.putExtra(EXTRA_FILENAME, outputFilePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as a load: receivers of the expansion broadcast find the expanded
            // playlist through getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

}
