/*
 * Commands arrive as intents in onStartCommand and drive a state machine that goes from Stopped to
 * Preparing and then to Playing or Paused. MediaPlayer's prepared, completion and error listeners
 * close each step. Every state change goes through setState, which copies it into the playlist and
 * broadcasts it. Playlists reach the service asynchronously through static hooks that post to the
 * main-thread handler. A bound AudioCacheService supplies cached files for URL items and stores
 * their playback positions, and while a track plays a runnable broadcasts the position once a
 * second.
 */
package com.obvadex.petterapps.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the items of its playlist with one MediaPlayer, takes commands
 * as intents (the get…Action() actions) and reports by local broadcast.
 */
public class AudioService extends Service {

    /**
     * Broadcast by name in EXTRA_STATE, so renaming a constant changes what receivers see.
     */
    public enum PlayerState {Preparing, Stopped, Playing, Paused}

    private static final String ACTION_PLAY = "com.obvadex.petterapps.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvadex.petterapps.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvadex.petterapps.music.audio.action.STOP";
    private static final String ACTION_PREV = "com.obvadex.petterapps.music.audio.action.PREV";
    private static final String ACTION_NEXT = "com.obvadex.petterapps.music.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.obvadex.petterapps.music.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvadex.petterapps.music.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obvadex.petterapps.music.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obvadex.petterapps.music.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.obvadex.petterapps.music.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.obvadex.petterapps.music.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obvadex.petterapps.music.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvadex.petterapps.music.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.obvadex.petterapps.music.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obvadex.petterapps.music.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obvadex.petterapps.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obvadex.petterapps.music.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obvadex.petterapps.music.broadcast.ERROR";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    // the running service, for the playlist manager's static hooks (set in onCreate, cleared in onDestroy)
    private static volatile AudioService instance;

    // the index a start without a current track begins at
    int pendingStartIndex;

    /**
     * Tied to the main looper, so playlist handovers from the manager's worker thread and the
     * position ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem; // the item last opened in the player
    /**
     * When set, a prepared track pauses at its start position instead of playing.
     */
    private boolean prepareOnly;
    private int startPosition; // where the item being prepared starts
    private boolean playingCached; // currentItem plays from its cached file
    private String pendingPlaylistId; // a list a PLAY intent asked for; it plays once it arrives
    /**
     * The track index of a waiting PLAY intent; -1 when the intent had none.
     */
    private int pendingTrackIndex;
    private AudioCacheService cacheService;
    /**
     * Whether bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Until this runs, cacheService is null: URL items stream from the network and no
            // positions are saved.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once the state leaves Playing; resume posts it
            // again.
            if (state == PlayerState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                onItemPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                onItemCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set last, so the hooks only reach a service whose player and listeners already exist.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that handOver posts nothing more; runnables posted earlier are stopped
        // by the check in takePlaylist.
        instance = null;
        handler.removeCallbacks(positionTask);
        // Must run before release, since it reads the player's current position.
        savePosition();
        player.release();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder, through which callers reach this service.
        return new ServiceBinder<>(this);
    }

    /**
     * START only binds, so it does nothing here.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            move(false);
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        }
        // The system does not recreate the service after killing it unless intents are pending.
        return START_NOT_STICKY;
    }

    // hooks the playlist manager calls from its worker thread
    static void onPlaylistLoaded(final Playlist loaded) {
        // Both hooks hand over the same way; takePlaylist decides what the list means.
        handOver(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        // A null list, or a list that arrives while no service runs, is dropped.
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A list a PLAY intent waited for is taken and its track played. A new copy of the list held
     * here replaces it, keeping the current track and the modes.
     */
    private void takePlaylist(final Playlist newPlaylist) {
        if (instance != this) {
            return;
        }
        // For example, a PLAY for list "b" with index 2 while "a" plays: play stored "b" and 2,
        // and when "b" arrives here it replaces the list and track 2 starts.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.playlistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            playIndex(pendingTrackIndex);
        } else if (playlist != null && playlist.matches(newPlaylist)) {
            // The same list reloaded: its cursor moves to the track now open, matched by
            // isSameTrack. When no track matches, the new list keeps its own cursor.
            final AudioItem current = getCurrentItem();
            if (newPlaylist.items != null) {
                for (int i = 0; i < newPlaylist.items.size(); i++) {
                    if (AudioItem.isSameTrack(current, newPlaylist.items.get(i))) {
                        newPlaylist.setCurrentIndex(i);
                        break;
                    }
                }
            }
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.repeatMode = playlist.repeatMode;
            // The modes and the state carry over, so the replacement list reports what the player
            // is actually doing.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    /**
     * A track index plays that track, unless it is the one already open (then a paused one
     * resumes). Without an index a paused track resumes and a stopped player starts the current
     * track. A PLAYLIST_ID of a list not held here loads that list first.
     */
    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, PLAYLIST_ID "b" while "a" is held: without a load intent the request is
        // dropped by the return below; with one, playback waits for takePlaylist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so a later arrival of that list
                    // does not start playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // For example, index 3 while track 3 is already Playing falls through every branch and
        // nothing happens. The same index while track 3 is Paused resumes it. While the player is
        // Stopped, index 3 always restarts the track.
        if (index >= 0 && !(state != PlayerState.Stopped && AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
            playIndex(index);
        } else if (state == PlayerState.Paused) {
            resume();
        } else if (state == PlayerState.Stopped) {
            final int current = playlist.getCurrentIndex();
            // A list with no current track (-1) starts at pendingStartIndex.
            playIndex(current != -1 ? current : pendingStartIndex);
        }
    }

    private void playIndex(final int index) {
        // When getItem yields no item, the player and the cursor are left untouched.
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Runs before reset, while playingCached and currentItem still describe the previous
        // track, so that track's position is kept.
        savePosition();
        handler.removeCallbacks(positionTask);
        player.reset();
        // Compared before currentItem is replaced; replaying the same track sends no
        // TRACK_CHANGED.
        final boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        playingCached = false;
        startPosition = 0;
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        // Leaving Stopped first makes getNowPlayingText read currentItem, the new track, rather
        // than the playlist's cursor.
        setState(PlayerState.Preparing);
        final Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
        try {
            open(item);
            // Preparation finishes in the prepared listener, which seeks and then starts or pauses
            // in onItemPrepared.
            player.prepareAsync();
        } catch (final IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    /**
     * Assets come from the playlist folder, a cached URL from its local file (starting at its
     * saved position), anything else from its location.
     */
    private void open(final AudioItem item) throws IOException {
        switch (item.source) {
            case ASSET:
                // Asset paths are relative to the playlist folder; the descriptor is closed once
                // the player has been given it.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folderPath + "/" + item.title);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                break;
            case URL:
                // Both checks are needed: the map may list a file that is no longer on disk, and
                // then the URL streams instead.
                if (cacheService != null && cacheService.isCached(item.title)
                        && new File(cacheService.getFilePath(item.title)).exists()) {
                    player.setDataSource(cacheService.getFilePath(item.title));
                    // Resumes a cached track where it was left; streamed URLs start at 0.
                    startPosition = cacheService.getCacheItem(item.title).savedPosition;
                    playingCached = true;
                } else {
                    player.setDataSource(item.title);
                }
                break;
            default:
                player.setDataSource(item.title);
                break;
        }
    }

    private void onItemPrepared() {
        // The seek comes before start, so playback begins at the saved position; a position of 0
        // needs no seek.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        if (prepareOnly) {
            // prepareOnly leaves the track Paused at its start position, so a later PLAY without
            // an index resumes it.
            setState(PlayerState.Paused);
        } else {
            resume();
        }
    }

    /**
     * The playlist goes on as its repeat and shuffle modes say, or the player stops.
     */
    private void onItemCompleted() {
        handler.removeCallbacks(positionTask);
        if (playingCached && cacheService != null) {
            // A finished cached track has its saved position reset, so the next play starts at the
            // beginning.
            cacheService.setSavedPosition(currentItem.title, 0);
        }
        playingCached = false;
        // advance with COMPLETED decides by the modes. On false the player stops, and stop saves
        // no position because playingCached is already false.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * The Stopped state goes first: the screen blanks the title on it, then shows the message.
     */
    private void fail() {
        // Built before setState: while the state is not yet Stopped, the text names the failed
        // track, whereas after Stopped it would name the playlist's cursor.
        final String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        handler.removeCallbacks(positionTask);
        player.reset();
        playingCached = false;
        setState(PlayerState.Stopped);
        final Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void resume() {
        player.start();
        setState(PlayerState.Playing);
        // Removing first keeps only one tick pending when resume runs while a tick is already
        // scheduled.
        handler.removeCallbacks(positionTask);
        handler.postDelayed(positionTask, POSITION_INTERVAL_MILLIS);
    }

    private void pause() {
        // Only a playing track pauses. A pause during Preparing is ignored, so the track still
        // starts once it is prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTask);
            savePosition();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionTask);
        savePosition();
        player.reset();
        // Cleared after savePosition, so the stored position belongs to the track just stopped.
        playingCached = false;
        setState(PlayerState.Stopped);
    }

    /**
     * A playing list plays its new current track. Otherwise only the cursor moves, and a paused
     * track stops, since it is no longer the current one.
     */
    private void move(final boolean forward) {
        if (playlist == null) {
            return;
        }
        // Captured before the cursor moves; Preparing counts as active, so skipping during a load
        // opens the next track.
        final boolean active = state == PlayerState.Playing || state == PlayerState.Preparing;
        final boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        // When the playlist reports no move, the state and broadcasts stay as they were.
        if (!moved) {
            return;
        }
        if (active) {
            playIndex(playlist.getCurrentIndex());
        } else {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // the screen refreshes its rows on a state broadcast
            stop();
        }
    }

    /**
     * Stores the position of a track playing from the cache.
     */
    private void savePosition() {
        // Reads the position only in Playing or Paused, when the player is prepared.
        if (playingCached && cacheService != null && hasTrack()) {
            cacheService.setSavedPosition(currentItem.title, player.getCurrentPosition());
        }
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Player type 0 is the only value this service sends.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastPosition(final int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Every intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    PlayerState getPlayerState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    void setPrepareOnly(final boolean prepareOnly) {
        this.prepareOnly = prepareOnly;
    }

    /**
     * The current item's name, or its location when it has none; empty without an item.
     */
    String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // For example, an item with an empty name and the title " a.mp3 " shows "a.mp3".
        return item.name != null && item.name.length() > 0 ? item.name : AudioItem.normalize(item.title);
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist or a mode, SEQUENTIAL and OFF are reported as defaults.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not stored for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The item in the player; when stopped, the playlist's current item.
     */
    AudioItem getCurrentItem() {
        // While Preparing, this is the item being opened, not the playlist's cursor.
        if (state != PlayerState.Stopped) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    int getDuration() {
        // -1 for the duration or the position means there is no prepared track.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        // True only while a LIVE item is actually playing.
        return state == PlayerState.Playing && currentItem != null && currentItem.source.isLive();
    }

    void seekTo(final int position) {
        if (hasTrack()) {
            // The new position is broadcast at once instead of waiting for the next one-second
            // tick.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }
}
