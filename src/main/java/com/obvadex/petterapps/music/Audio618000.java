package com.obvadex.petterapps.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio618000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Created when the activity is constructed, so on the main thread. The track-info callbacks
     * post through it so that removing and showing dialogs happens on that thread's queue.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * These fields hold the text shown in the track-info dialog (id 2). applyTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through onSaveInstanceState and
     * onCreate.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState only while
     * the dialog is showing, set to 0 for each fresh lookup, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The single running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a lookup reports back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when a
     * lookup finishes or fails. If it is non-null at save time, onCreate treats a lookup as
     * pending and asks for the playlist with maximum age 0.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Title of the last live stream whose lookup gave no info. hasNewTrackInfo compares against
     * it, so the same stream goes straight to an empty info dialog instead of a new lookup. It is
     * written from the stream-info callback.
     */
    volatile String lastBadHtml;
    /**
     * A value of -1 in both fields means no sound request is pending. Otherwise they hold the
     * request code (1 ringtone, 2 notification, 3 alarm) and the track position across the
     * permission prompt and the system settings round trip.
     */
    private int permRequestCode = -1;
    private int permRequestIndex = -1;
    private PendingDownload pendingDownload;
    /**
     * Playlist identifier given to every playlist this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio618000/playlist_1064228_928687_618000";
    /**
     * The file that the playlist manager loads from, saves to and writes to after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio618000_playlist.json";
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * The cache file that the bound cache service is switched to when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The refresh menu item whose action view acts as the progress indicator. It is null when the
     * menu has not been created or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed. onCreateOptionsMenu starts the
     * indicator when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh entry. It is true only when the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager (load, save and expand) rather than being built
     * in place. onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Station used in the share-text fallback. It stays -1 until onCreate picks the default.
     */
    int stationId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick repeated taps replace the message instead of queuing
     * several.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours start at a fixed default that applyToolbarColors replaces. The indicators use
     * primaryColor for an active mode and secondaryColor for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a
     * bindService call that is still waiting, so onStart and playTrackAt do not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView trackTitleView;
    /**
     * Mirrors the text last given to the title view. Several checks compare it with the no_track
     * string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Blink phase. Each tick of blinkRunnable shows the time label when this is true, hides it
     * when false, and then flips it.
     */
    private boolean textBlinkVisible = false;
    private SeekBar seekBar;
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either by refreshPlaylistAdapter or by the playback connection, whichever finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests auto-play of track 0 when no explicit track was given. onCreate clears it, so in
     * this class it is only reset by the autoplay paths.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Switches for the long-press menu entries. onCreateItemContextMenu checks them when building
     * the menu and onContextItemSelected checks them again when acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private int displayRotation = -1;
    private static final String DEFAULT_ICON_THEME = "material";

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through a reference that may yield null, so every
            // later step checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the first refresh reflects whatever
            // playlist the service already holds.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // When the service is paused on this playlist, the elapsed time starts blinking
                // right away instead of waiting for the next Paused broadcast.
                startBlinking(Audio618000.this);
            }
            if (playlist != null && audioService != null) {
                // Three outcomes are possible. If the service holds a non-empty playlist that
                // matches ours, we adopt the service's instance so both share the same current
                // index and shuffle order. If the service has no playlist or an empty one, ours is
                // handed to it. If it holds a different non-empty playlist, that playlist is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingStartIndex = 0;
                        audioService.setPrepareOnly(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingStartIndex = 0;
                    audioService.setPrepareOnly(false);
                }
                // This covers the case where the playlist was ready before the service connected.
                // refreshPlaylistAdapter could not auto-play then, because audioService was still
                // null.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last so they follow the stored preference, which
            // getShuffleMode and getRepeatMode read before any playlist value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;
            // The service is switched to CACHE_FILENAME. If no cache is loaded, it is loaded. If a
            // cache without a filename is loaded, it is switched with true as the second argument.
            // If a differently named cache is loaded, that cache is registered and saved under its
            // own name before the switch.
            if (CACHE_FILENAME.length() > 0) {
                if (cache.cache == null) {
                    cache.switchCache(CACHE_FILENAME, false);
                } else if (!CACHE_FILENAME.equals(cache.currentFilename)) {
                    if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                        cache.switchCache(CACHE_FILENAME, true);
                    } else {
                        AudioCacheService.registerCache(cache.currentFilename, cache.cache);
                        cache.saveCache(cache.currentFilename);
                        cache.switchCache(CACHE_FILENAME, false);
                    }
                }
            }
            AudioCacheService cacheSvc = cacheService;
            // If the per-activity cache file has not been marked not found and is not the current
            // file, AudioCacheLoader is started with the merge-and-delete extra to fold it into
            // the loaded cache.
            if ("Audio618000_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheSvc, "Audio618000_cache.dat")
                    && !"Audio618000_cache.dat".equals(cacheSvc.currentFilename)) {
                Intent intent = new Intent(cacheSvc, AudioCacheLoader.class);
                intent.putExtra("com.obvadex.petterapps.music.extra.FILENAME", "Audio618000_cache.dat");
                intent.putExtra("com.obvadex.petterapps.music.extra.MERGE_AND_DELETE", true);
                cacheSvc.startService(intent);
            }
            // A fresh sync runs on each connection. The host must be assigned before execute
            // because doInBackground reads only host fields. onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.host = Audio618000.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A pending download is dropped together with the cache binding.
            pendingDownload = null;
        }
    };

    // Toggles the elapsed-time view so it blinks while playback is paused.
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The null check covers ticks that arrive before the time label has been looked up.
            // Starting with textBlinkVisible false, the first tick hides the label, the second
            // shows it, and so on.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Receives AudioService broadcasts that onStart registered with the local broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            // All broadcasts are ignored unless the service is playing a playlist that matches
            // this one, so playback started from another screen never moves these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvadex.petterapps.music.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(broadcastIntent.getStringExtra("com.obvadex.petterapps.music.extra.STATE"));
                broadcastIntent.getIntExtra("com.obvadex.petterapps.music.extra.PLAYER_TYPE", 0);
                switch (playerState) {
                    // Preparing shows the pause button and resets the seek bar and elapsed time to
                    // zero before the new track has a position.
                    case Preparing:
                        if (audioService != null) {
                            Audio618000.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio618000.this.updatePlayPauseButtons(true);
                        Audio618000.this.resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio618000.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may be null here because onStop clears it, so it is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio618000.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio618000.this.setCurrentTimeText("0:00");
                        Audio618000.this.updatePlayPauseButtons(false);
                        Audio618000.this.resetBlink();
                        // The title is blanked only if it is not already the no_track text, so the
                        // "no track" message survives a stop.
                        if (statusText != null && !statusText.equals(Audio618000.this.getString(R.string.no_track))) {
                            Audio618000.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through a full refresh, which also sets the seek bar
                        // maximum, starts the one-second progress updater and installs the seek
                        // listener.
                        Audio618000.this.updatePlayerUi();
                        Audio618000.this.updatePlayPauseButtons(true);
                        Audio618000.this.resetBlink();
                        break;
                    case Paused:
                        Audio618000.this.updatePlayPauseButtons(false);
                        // Paused starts blinking, while every other state calls resetBlink to keep
                        // the label steady and visible.
                        startBlinking(Audio618000.this);
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change so the row decorations follow the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvadex.petterapps.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts are in the same units as the seek bar maximum set from
                    // getDuration, and are formatted as text for the elapsed label.
                    int pos = broadcastIntent.getIntExtra("com.obvadex.petterapps.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    Audio618000.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.obvadex.petterapps.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = broadcastIntent.getStringExtra("com.obvadex.petterapps.music.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. For example, with the
                // service stopped and the title showing something other than no_track, an incoming
                // "Song A" is replaced by an empty title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(Audio618000.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio618000.this.getString(R.string.no_track);
                }
                Audio618000.this.setTrackTitle(text);
                return;
            }
            // Only ERROR changes the title, to its message when one is present. TRACK_CHANGED is
            // registered but takes no action here.
            if (!"com.obvadex.petterapps.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvadex.petterapps.music.broadcast.ERROR".equals(action)) {
                String msg = broadcastIntent.getStringExtra("com.obvadex.petterapps.music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio618000.this.setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR may stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is checked against the old playlist before it is replaced. It is false when
                // there is no service or when the service holds a non-matching playlist. It stays
                // true when the service's playlist is null, so a service with no playlist also
                // receives the new one.
                boolean samePlaylistPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylistPlaying = false;
                }
                // The current modes are read before the replacement and copied onto the loaded
                // playlist, so the stored user choice wins over whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio618000_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio618000.this, playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves again right away. The EXPANDED path does not,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    // samePlaylistPlaying can be true only when audioService is non-null, so this
                    // dereference is covered by the check above.
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking(Audio618000.this);
                    }
                }
                return;
            }
            if ("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays, which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
                return;
            }
            if ("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylistPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio618000_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio618000.this, playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingStartIndex = 0;
                    }
                }
                // The indicator is stopped even when the manager returned no playlist.
                hideRefreshMenu();
                return;
            }
            // PLAYLIST_SAVED takes no action. For ERROR, only the ERROR_EXPANDING status stops the
            // indicator, and LoadStatus.valueOf throws for an unknown status name.
            if (!"com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = broadcastIntent.getStringExtra("com.obvadex.petterapps.music.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    LoadStatus status = LoadStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.obvadex.petterapps.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.obvadex.petterapps.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount does not count, because setting a sound needs write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets track index as a ringtone, notification or alarm sound once storage write permission is
     * held. requestCode 1, 2 or 3 selects the ringtone, notification or alarm sound type. The code
     * and index are kept in fields so the permission callbacks can finish the request later.
     */
    private void setTrackAsSound(int requestCode, int index) {
        permRequestCode = requestCode;
        permRequestIndex = index;
        // Without the permission the request goes through the permission prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the request first.
            // Its positive button then requests the permission using the stored permRequestCode,
            // and every other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio618000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permRequestCode = -1;
                                permRequestIndex = -1;
                                return;
                            default:
                                permRequestCode = -1;
                                permRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permRequestCode = -1;
                        permRequestIndex = -1;
                    }
                });
            } else {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // map codes 1 to 3 back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the request completes at once. Codes other than 1
            // to 3 do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending markers are cleared after acting, so a later onActivityResult cannot
            // repeat the request.
            permRequestCode = -1;
            permRequestIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage, playlist, a valid index, then not a live stream.
     * Telephony is required only for ringtones, because notification and alarm sounds work on
     * devices without a phone.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem;
                // An invalid index is treated like a missing item and gets the same "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index)) {
                    ringtoneItem = playlist.getItem(index);
                } else {
                    ringtoneItem = null;
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.source.isLive()) {
                        // A live stream has no fixed file to copy. getSoundTypeName only receives
                        // the three RingtoneManager types here, so its exception cannot occur on
                        // this path.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The actual copy and registration happen in SetRingtoneService, which
                        // reports back through the broadcasts SetRingtoneReceiver listens for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.obvadex.petterapps.music.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        serviceIntent.putExtra("com.obvadex.petterapps.music.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                        serviceIntent.putExtra("com.obvadex.petterapps.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Hands pl to the service. When the service holds a different but matching playlist object,
     * pl's current index is first moved to the track the service is actually on, so the
     * highlighted row follows real playback. Nothing happens when there is no service or pl is
     * null.
     */
    private static void syncServicePlaylist(Audio618000 host, Playlist pl) {
        if (host.audioService != null && pl != null) {
            Playlist servicePl = host.audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.ensureLoaded();
                Playlist current = host.playlist;
                boolean samePlaylistPlaying = true;
                // The same reference counts as the same playlist. So does a different object whose
                // name, id, creation type, folder, modes, class name, creation time, items and
                // shuffled order are all equal.
                if (current != servicePl) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePl.name, current.name) || !ObjectUtils.areEqual(servicePl.playlistId, current.playlistId)
                                || !ObjectUtils.areEqual(servicePl.creationType, current.creationType)
                                || !ObjectUtils.areEqual(servicePl.folderPath, current.folderPath)
                                || !ObjectUtils.areEqual(servicePl.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePl.className, current.className)
                                || !ObjectUtils.areEqual(servicePl.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePl.createdAt, current.createdAt)
                                || !ObjectUtils.areEqual(servicePl.items, current.items)
                                || !ObjectUtils.areEqual(servicePl.shuffledItems, current.shuffledItems)) {
                            samePlaylistPlaying = false;
                        }
                    } else {
                        samePlaylistPlaying = false;
                    }
                }
                if (!samePlaylistPlaying) {
                    // When the service's playlist does not match pl, the method returns without
                    // handing pl over, so the service keeps playing its own list.
                    if (!servicePl.matches(pl)) {
                        return;
                    }
                    int index = servicePl.getCurrentIndex();
                    // The service's stored index is trusted only if its item is the same track as
                    // the service's current item. For example, index 4 is used when item 4 is what
                    // is playing; otherwise the index falls to -1 and pl is searched.
                    if (index == -1 || !AudioItem.isSameTrack(servicePl.getItem(index), host.audioService.getCurrentItem())) {
                        AudioItem serviceItem = host.audioService.getCurrentItem();
                        index = -1;
                        if (serviceItem != null) {
                            // Look the service's current track up first by identity, then by its location.
                            if (pl.items != null) {
                                int size = pl.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceItem.equals(pl.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // The fallback compares the title field of each item, ignoring
                                // case, and the first match wins.
                                String location = serviceItem.title;
                                if (pl.items != null && location != null) {
                                    int size = pl.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (location.equalsIgnoreCase(pl.items.get(i).title)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If both lookups fail, the index stays -1 and pl keeps its own current index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, even on the
                // same-playlist path.
                pl.playerState = host.audioService.getPlayerState();
            }
            // The handover also happens when the service had no playlist at all.
            host.audioService.setPlaylist(pl);
            host.audioService.pendingStartIndex = 0;
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so later comparisons against
        // no_track still see the latest title.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void showToast(String s) {
        // Null or empty messages are ignored. A non-empty one reuses the single toast, so a new
        // message replaces the one on screen.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // A colour of -1 means the text colour is taken from the toolbar theme. If no theme
        // resolves, primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour is a blend of the toolbar theme with the primary colour when a
        // theme exists; otherwise it equals the primary colour.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.themeFor(this, theme), primaryColor);
        }
        // Playback controls and time labels take the primary colour. The shuffle and repeat
        // indicators take the secondary colour here, and updateShuffleIndicator and
        // updateRepeatIndicator may later retint them for an active mode.
        ImageView ibPlay = (ImageView) findViewById(R.id.play);
        if (ibPlay != null) {
            ibPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ibPause = (ImageView) findViewById(R.id.pause);
        if (ibPause != null) {
            ibPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView ibPrev = (ImageView) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ibNext = (ImageView) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ibShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ibRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age. The
        // answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // playlistReceiver.
        Intent intent = new Intent("com.obvadex.petterapps.music.Audio618000.PlaylistManager.action.LOAD", null, this, Audio618000_PlaylistManager.class);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrackAt(int index) {
        // The current index is set on the playlist before the service receives it, so the service
        // starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, so nothing starts while the adapter is missing or has
        // no row at that index, or when the service is not yet connected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItemAt(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingStartIndex = 0;
                audioService.setPrepareOnly(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvadex.petterapps.music.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view forces a fresh lookup on the next setTrackTitle.
                trackTitleView = null;
                if (serviceBound) {
                    updatePlayerUi();
                } else {
                    serviceBindRequested = true;
                    // serviceBindRequested stops onStart from binding a second time before the
                    // connection arrives.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist shell carrying the id and current modes and registers it with
        // the manager as its current playlist. The intent then carries the four resource array
        // ids, from which the manager fills the items. The manager answers with PLAYLIST_EXPANDED
        // or ERROR and saves the result afterwards.
        Intent intent = new Intent("com.obvadex.petterapps.music.Audio618000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618000_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.creationType = Playlist.CreationType.AUTOMATIC;
        expander.defaultMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist pl = expander.build();
        Audio618000_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618000_track_files);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618000_track_titles);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618000_track_descriptions);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618000_track_types);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator starts now, or once the menu exists if it has not been created yet.
        showRefreshMenu();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, which keeps the
            // RecyclerView's scroll state between loads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved scroll position is reapplied after each playlist swap.
            restoreListIndex();
            if (playlist != null && audioService != null) {
                boolean playlistInService;
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 3 and the service paused on this
                // playlist, nothing starts, but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    playlistInService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // When no auto-play is pending, the method returns here and autoPlayPending is
                    // left untouched.
                    if (!autoPlayPending) {
                        return;
                    }
                    playlistInService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference comes first. readSavedShuffleMode returns null only when getPrefs
        // does, so the playlist, service and SEQUENTIAL fallbacks apply only in that case.
        Playlist.ShuffleMode shuffle = readSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored preference, then the playlist, then the
        // service, then OFF.
        Playlist.RepeatMode repeat = readSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * This preferences file is shared by name and holds the shuffle and repeat modes. The scroll
     * position goes to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvadex.petterapps.music.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws if the stored string is not a ShuffleMode name. A missing key
            // falls back to SEQUENTIAL.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key falls back to OFF, and a stored string that is not a RepeatMode name
            // throws.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private void saveListIndex() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first row that is fully visible is saved. When no row is fully visible the
            // method returns -1, which is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are written next to the
                        // scroll position. playerState must be non-null here, because name() is
                        // called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        // Only the scroll position is read back. A missing key scrolls to the top.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is connected and its playlist matches this activity's playlist.
        // Most controls and receivers use this check to decide whether they act.
        if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings permission is granted by the user in system settings.
        // Before that it is an install-time permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private boolean hasNewTrackInfo(String s) {
        // False for a null title, or for the title whose last lookup returned nothing, so that
        // stream is not queried again.
        return s != null && !s.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Without a name, the text is the item's title alone. With a name, any non-empty artist,
        // album and year are joined in parentheses. For example, name "Song", artist "Ann", no
        // album and year "1999", with a title "x", gives "Song (Ann, 1999) x". The result is
        // always wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String name = item.name;
            if (name == null || name.length() <= 0) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    text = item.title;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (item.hasTitle()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    text = name + item.title;
                } else {
                    text = name;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void updatePlayerUi() {
        String currentText = "0:00";
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, every control is reset to idle
            // and the title shows no_track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet. The bar then stays at 0 and the
                // label at 0:00, and a duration of -1 likewise shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The one-second updater is posted only while playing. After that it reschedules
                // itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each refresh. Only user drags seek, and only when the
            // service is on this playlist; otherwise just the label moves.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        Audio618000.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Decides whether play or pause is visible from the service's live playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position, updates the bar and label, and posts itself again one
            // second later while the service is playing. A pause or stop therefore ends the cycle,
            // and a later Playing refresh restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The seek bar clamps the -1 position to its minimum, and the label is
                        // forced to 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only one of play and pause is visible at a time; the other is GONE. Pause shows only while
     * the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        // Both buttons are looked up once and kept. Unlike seekBar and trackTitleView, onStop does
        // not clear them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static void startBlinking(Audio618000 host) {
        // Posts the blink task only when the timer is not already running, so repeated Paused
        // broadcasts or connections do not stack extra callbacks.
        if (host.blinkRunnable != null) {
            BlinkTimer timer = host.blinkRunnable;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void resetBlink() {
        // Stops the timer and leaves the elapsed time visible, whichever phase the blink was in.
        if (!(blinkRunnable == null || currentTimeView == null)) {
            blinkRunnable.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String s) {
        // The label is looked up lazily and kept in a field that blinkRunnable and resetBlink also
        // read.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        // Looked up lazily and kept. applyToolbarColors looks the same view up separately each
        // time.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary colour. Every other
            // mode resets the icon and uses the dimmer secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    ibShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // The local and service playlists get the same mode. When shuffling, the service copies
        // the local shuffled order if the sizes agree or its own item list is empty, so both walk
        // the same order. For example, with 10 local and 10 service items the order is copied;
        // with 12 service items the service shuffles on its own.
        boolean reordered = false;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && playlist.shuffledItems != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        reordered = true;
                    }
                }
                if (!reordered) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The choice is stored in PLAYLIST_MODE, which getShuffleMode reads first, so it applies
        // to later playlists too.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast. The shuffle button passes an on or off
        // message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ibRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            // ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the secondary
            // colour, and the active modes use the primary colour.
            switch (repeatMode) {
                case OFF:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ibRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The service is told directly, and the local playlist copy and REPEAT_MODE preference are
        // updated, so a restart picks up the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Maps the RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the callers tell them apart by the which argument.
        // Dismissing without a button goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The request is stored before the dialog opens. A positive answer opens the system
        // write-settings screen for this package with request code 50, and onActivityResult picks
        // the request up from these fields.
        permRequestCode = requestCode;
        permRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvadex.petterapps.music"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permRequestCode = -1;
                        permRequestIndex = -1;
                        return;
                    default:
                        permRequestCode = -1;
                        permRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permRequestCode = -1;
                permRequestIndex = -1;
            }
        });
    }

    private static boolean isCachedOnDisk(Audio618000 host, String fileName) {
        // False when the cache service is gone or the filename is null or empty. Otherwise the
        // result depends on whether the file exists in the service's cache directory.
        if (host.cacheService == null || fileName == null || fileName.length() <= 0 || !new File(host.cacheService.getCacheDirectory(), fileName).exists()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the controls background alone. The title text colour is passed on,
        // where -1 again means the theme colour is used.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, DEFAULT_ICON_THEME);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings round trip started by requestWriteSettingsPermission. When
        // the permission now holds, the stored request resumes through setTrackAsSound, which may
        // still prompt for storage access. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permRequestIndex != -1) {
                    setTrackAsSound(permRequestCode, permRequestIndex);
                }
            } else {
                permRequestCode = -1;
                permRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        // Captured before any receiver registration, because onStart and onStop use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618000_activity_title);
        // music_controls starts as a ViewStub that is replaced by the controls layout. If
        // inflation yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its layout. onToolbarSwatchReady later looks up
            // R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All six controls route to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a linear layout manager, whose visible positions saveListIndex and
        // restoreListIndex rely on.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.defaultStationId(this);
        }
        // trackInfoPending is set when the track-info dialog was showing or a lookup was pending.
        // In that case the saved playlist is requested with age 0 instead of the 24-hour limit.
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service has connected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A positive AutoPlayTrack extra asks for that row to start once both the playlist and
            // the service are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist. Otherwise an
        // expandable playlist is requested from the saved file, and a non-expandable one is built
        // in place from the resource arrays.
        if (!Audio618000_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId = PLAYLIST_ID;
                playlistBuilder.expanderState = Playlist.PlaylistExpander.ExpanderState.PENDING;
                Resources res = getResources();
                String[] fileArray = res.getStringArray(R.array.Audio618000_track_files);
                String[] titleArray = res.getStringArray(R.array.Audio618000_track_titles);
                String[] descArray = res.getStringArray(R.array.Audio618000_track_descriptions);
                String[] typeArray = res.getStringArray(R.array.Audio618000_track_types);
                playlistBuilder.items = null;
                playlistBuilder.expanderState = Playlist.PlaylistExpander.ExpanderState.PENDING;
                boolean cancelled = false;
                // Items are built only when all four arrays exist and have the same length.
                // Otherwise the playlist is built with a null item list.
                if (!(fileArray == null || titleArray == null || descArray == null || typeArray == null || fileArray.length != titleArray.length || fileArray.length != descArray.length || fileArray.length != typeArray.length)) {
                    playlistBuilder.items = new ArrayList<>(fileArray.length);
                    for (int i = 0; i < fileArray.length; i++) {
                        if (playlistBuilder.expanderState == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = fileArray[i];
                        // Enum.valueOf throws if a track type string is not an AudioItem.Kind
                        // name.
                        AudioItem.Kind kind = AudioItem.Kind.valueOf(typeArray[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.location = file;
                        itemBuilder.title = titleArray[i];
                        itemBuilder.description = descArray[i];
                        itemBuilder.kind = kind;
                        AudioItem item = itemBuilder.build();
                        playlistBuilder.items.add(item);
                    }
                }
                if (!cancelled) {
                    // The creation time is recorded only when the build was not cancelled.
                    playlistBuilder.createdAt = System.currentTimeMillis();
                    playlistBuilder.expanderState = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
                }
                playlistBuilder.creationType = Playlist.CreationType.AUTOMATIC;
                playlistBuilder.defaultMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                this.playlist = playlistBuilder.build();
                // No manager broadcast follows the in-place build, so the adapter is filled here.
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags are kept. A fresh start recomputes them, and the
            // spinner is shown when an expansion is still running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio618000_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme colours are applied now, and onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share entry is always on the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the progress indicator. If progress was requested before
        // the menu existed, it starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text followed by the current
                // item's title. Without a service track, it is built from the playlist's current
                // item. If it is still empty, it names the station. For example, now-playing "Live
                // Mix" and title "Intro" give the listening_to text for Live Mix followed by "
                // Intro".
                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasTitle()) {
                        if (name.length() > 0) {
                            name = name + " ";
                        }
                        name = name + currentItem.title;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    name = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, StationNames.nameOf(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist reapplies it
                // in refreshPlaylistAdapter.
                saveListIndex();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a start intent to the service, like the other transport
                    // actions.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the return value comes from the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries are handled only when a playlist exists; otherwise the choice
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // The checked entry reflects the effective mode from preferences, so reopening the
                // menu shows the last choice.
                MenuItem checkedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // OFF and any unknown mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = sub.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSound and map to the ringtone, notification and alarm
     * types. An empty grantResults means the request was interrupted. The pending markers are
     * cleared for every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(this.permRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(this.permRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(this.permRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permRequestCode = -1;
        this.permRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's last status decides the step. EXPANDED re-runs the expansion, SAVED
        // reloads the file with the one-day age limit, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio618000_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    private void showRefreshMenu() {
        // If the menu item is not there yet, the request is remembered in startProgressWhenReady
        // so onCreateOptionsMenu can start it.
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag also cancels a start that was waiting for the menu.
        this.startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0, and happens only once per
        // start because of the requested flag.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.obvadex.petterapps.music.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvadex.petterapps.music.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, which keeps registrations one-to-one.
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvadex.petterapps.music.broadcast.STATE_CHANGED");
            filter.addAction("com.obvadex.petterapps.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvadex.petterapps.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvadex.petterapps.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvadex.petterapps.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvadex.petterapps.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvadex.petterapps.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvadex.petterapps.music.Audio618000.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The controls are refreshed with whatever service state exists, which may be the idle
        // reset when the service has not connected yet.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio618000_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so it stops touching the cache service, which is released
        // just below.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding is done even if the connection never arrived, because the bind call itself is
        // what must be undone.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.serviceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views cached in fields are cleared so the next refresh looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation. onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight track is saved so the new instance knows a lookup was running. The keys
        // written here must match those read in onCreate.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists.
        // Otherwise the last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives both recreation and a later
        // launch.
        saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled and references dropped, so a late result cannot reach this
        // instance.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 3, the progress dialog, starts the lookup for pendingItem. Id 2, the info dialog,
        // fills its views from the track-info fields.
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams query stream info unless the last lookup for this title came
                    // back empty, in which case the dialog opens with empty stream info.
                    if (item.source.isLive()) {
                        if (hasNewTrackInfo(item.title)) {
                            this.pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // An empty result records the title, so the next request for
                                    // the same stream skips the query.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = item.title;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }
                            });
                            this.trackInfoTask = task;
                            task.execute(item.title);
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = item;
                    // File and asset lookups share this callback. It clears the task, then posts
                    // the dialog swap and data to the handler so they run on the main thread's
                    // queue.
                    AudioObjectCallback objectCallback = new AudioObjectCallback() {
                        @Override
                        public void onAudioObject(final AudioInfo audioInfo) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        applyTrackInfo(Audio618000.this, item, audioInfo);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths get the playlist folder as a prefix when one is set. For
                    // example, title "a.mp3" with folder "audio" opens "audio/a.mp3".
                    if (item.isAssetFile()) {
                        AssetInfoTask assetTask = new AssetInfoTask(objectCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String path = item.title;
                            String folderPath = playlist.folderPath;
                            if (!(folderPath == null || "".equals(folderPath))) {
                                path = folderPath + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any item that is not a live stream or asset is read as a file, using its
                    // title field as the path.
                    FileInfoTask fileTask = new FileInfoTask(objectCallback);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(item.title);
                    return;
                }
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the "no title" text instead of a blank line.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are hidden together when its value is
            // empty, so no empty headings are left.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(this.trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(this.trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(this.trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoText != null) {
                    infoText.setText(this.trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                    // The return after hiding the description skips the scroll restore, which is
                    // only needed when there is text to scroll.
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
                infoText.setText(this.trackInfoDescription);
                infoText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after layout, when the description has its
                // height; scrolling before that would land at the top.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag, so the next save does not
                        // restore it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // removes the dialog, so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the current playlist to the service and starts from the
                    // playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.pendingStartIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obvadex.petterapps.music.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvadex.petterapps.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes to the service. Otherwise
                // only the local current index moves, and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Next advances locally with the manual reason, the same way the service would
                    // on a user skip.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between sequential and shuffle based on the effective mode,
                // and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which mean no row, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry carries the action and the item id carries the row position,
        // which onContextItemSelected reads back. Groups 1 to 3 double as the sound codes passed
        // to setTrackAsSound.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.name);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The cache and player entries are offered only where their handlers act.
                CacheItem.Status status = this.cacheService != null && this.cacheService.cache != null
                        ? this.cacheService.cache.getStatus(item.title) : CacheItem.Status.NONE;
                // Download entries are offered only for downloadable, non-live tracks that are not
                // already queued or downloading. A track that is in progress gets a cancel entry
                // instead.
                boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
                if (item.isDownloadable() && !item.source.isLive() && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // current is true only when the service holds this playlist, so audioService is
                // never dereferenced when current is false.
                boolean current = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
                if (!current || !this.audioService.isPlaying()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !this.audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered for non-live tracks when the row is playing or a cache
                // service can store the saved position.
                if (!item.source.isLive() && (current || this.cacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (this.cacheService != null && this.cacheService.isCached(item.title)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries without a position id belong to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case 1:
                // Each sound entry first checks for the write-settings permission. With it,
                // setTrackAsSound checks storage permission next; without it, the request goes
                // through the settings screen.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    // A missing playlist or item gets an error toast, and only a built intent is
                    // launched.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.nameOf(this, this.stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showing the progress dialog, because
                        // onPrepareDialog reads pendingItem to start the lookup.
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Two separate request codes keep the load and play PendingIntents from
                        // matching each other, since PendingIntents with the same intent and
                        // request code are shared.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String name = item.name;
                        Intent playIntent = new Intent("com.obvadex.petterapps.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvadex.petterapps.music.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvadex.petterapps.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvadex.petterapps.music.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.obvadex.petterapps.music.extra.PLAYLIST_MANAGER_PREFIX", Audio618000_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.obvadex.petterapps.music.extra.TITLE", name);
                        }
                        // The play intent carries a PendingIntent that reloads this playlist, so
                        // the service can restore it when the download finishes.
                        Intent loadIntent = Audio618000_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.obvadex.petterapps.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache bound, the download is queued directly. Otherwise
                            // AudioCacheService is started with the same URI, autoplay flag and
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.title, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.obvadex.petterapps.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", item.title);
                                intent.putExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Download without play: the service is called directly when bound, and
                        // started with a DOWNLOAD intent otherwise.
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.obvadex.petterapps.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", item.title);
                            intent.putExtra("com.obvadex.petterapps.music.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.downloadAudio(item.title);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        AudioCacheService service = this.cacheService;
                        String uri = item.title;
                        // A cancel is sent only if the entry is still queued or downloading, and
                        // it names the cache file so the downloader updates the right record.
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.obvadex.petterapps.music.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.obvadex.petterapps.music.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both start the selected row.
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.pendingStartIndex = 0;
                    this.audioService.setPrepareOnly(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                    this.audioService.pendingStartIndex = 0;
                    this.audioService.setPrepareOnly(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean trackUpdated = false;
                    // On the playing row, the service seeks to 0 and the cache's saved position is
                    // cleared. On other rows only the saved position is cleared, which needs the
                    // cache service.
                    boolean playlistActive = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (playlistActive) {
                        this.audioService.pendingStartIndex = 0;
                        this.audioService.setPrepareOnly(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
                        }
                        trackUpdated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
                        trackUpdated = true;
                    }
                    if (trackUpdated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // The cached copy is deleted directly when the cache is bound, and through
                        // a DELETE intent otherwise.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.obvadex.petterapps.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvadex.petterapps.music.extra.FROM_URI", item.title);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(item.title);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private static void applyTrackInfo(Audio618000 host, AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // With stream info, the genre goes under the name after a blank line. For example, name
        // "Radio X" and genre "Jazz" give "Radio X", two line breaks, then "Jazz". Artist, album
        // and year are always empty for streams.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            host.trackInfoTitle = streamInfo.getGenre().length() > 0 ? item.name + nl + nl + streamInfo.getGenre() : item.name;
            shoutcastText = buildShoutcastInfo(host, streamInfo);
        } else {
            host.trackInfoTitle = item.name;
            shoutcastText = "";
        }
        host.trackInfoShoutcast = shoutcastText;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoDescription = item.description;
    }

    private static void applyTrackInfo(Audio618000 host, AudioItem item, AudioInfo audioInfo) {
        // Empty or missing metadata falls back to the item's name. A non-empty metadata title
        // replaces the name, and the stream section stays empty.
        if (audioInfo == null || audioInfo == AudioInfo.empty()) {
            host.trackInfoTitle = item.name;
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        } else {
            host.trackInfoTitle = audioInfo.title != null && audioInfo.title.length() > 0 ? audioInfo.title : item.name;
            host.trackInfoArtist = audioInfo.artist;
            host.trackInfoAlbum = audioInfo.album;
            host.trackInfoYear = audioInfo.year;
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
    }

    private static String buildShoutcastInfo(Audio618000 host, StreamInfo streamInfo) {
        String text = "";
        if (streamInfo != null) {
            String nl = System.getProperty("line.separator");
            // Any non-zero online value counts as online. The listener counts and bitrate follow
            // on separate lines through format strings.
            if (streamInfo.online != 0) {
                text = host.getString(R.string.metadata_status_online);
            } else {
                text = host.getString(R.string.metadata_status_offline);
            }
            text = text + nl + host.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            text = text + nl + host.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            text = text + nl + host.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            text = text + nl + host.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        return text;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task is cleared right away. The dialog swap is posted so it runs on the main
        // thread's queue even when the callback does not.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(Audio618000.this, item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio618000.this.hasNewTrackInfo(item.title);
                }
            });
        }
    }

    private void savePlaylist() {
        // The current playlist is registered with the manager before the save intent, because the
        // save writes the manager's current playlist.
        Intent intent = new Intent("com.obvadex.petterapps.music.Audio618000.PlaylistManager.action.SAVE", null, this, Audio618000_PlaylistManager.class);
        intent.putExtra("com.obvadex.petterapps.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio618000_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Reconciles the cache entries of the playlist's tracks with storage and playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audio618000 host;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Nothing is checked until both a playlist and a cache service exist. The return value
            // tells onPostExecute whether to redraw.
            if (this.host.playlist != null && this.host.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                if (this.host.audioService != null) {
                    AudioItem audioServiceItem;
                    // When the service is on this playlist, its current item marks the active row.
                    // Otherwise an empty item is used, which matches no row.
                    boolean playlistIsActive = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    if (playlistIsActive) {
                        audioServiceItem = this.host.audioService.getCurrentItem();
                    } else {
                        audioServiceItem = AudioItem.empty();
                    }
                    int totalItems = this.host.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem playlistItem = this.host.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.title;
                            boolean trackIsActive = false;
                            if (!(audioServiceItem == null || playlistItem.title == null || audioServiceItem.title == null)) {
                                // A row is active when its title matches the service item's title
                                // after normalizing, ignoring case.
                                trackIsActive = AudioItem.normalize(playlistItem.title).equalsIgnoreCase(AudioItem.normalize(audioServiceItem.title));
                            }
                            if (this.host.cacheService.hasItem(uri)) {
                                CacheItem cached = this.host.cacheService.getCacheItem(uri);
                                // Keep-forever entries whose file is missing or unreadable lose
                                // that mark. Downloaded entries gain it when the file is on disk
                                // and drop back to NONE when it is not.
                                if (cached.keepForever) {
                                    if (!(mounted && Audio618000.isCachedOnDisk(this.host, cached.fileName))) {
                                        this.host.cacheService.setKeepForever(uri, false);
                                        updated = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (mounted && Audio618000.isCachedOnDisk(this.host, cached.fileName)) {
                                        this.host.cacheService.setKeepForever(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status status = cached.status;
                                // Queued entries are restarted only when downloads are currently
                                // allowed and the track is downloadable and not live. Entries
                                // marked playing or streaming that are not the active row are set
                                // to STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        this.host.cacheService.downloadAudio(playlistItem.title);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistIsActive || !trackIsActive)) {
                                    this.host.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The active row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the row
                            // unchanged.
                            if (playlistIsActive && trackIsActive) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int totalItems = this.host.playlist.size();
                    // Without a service, only the disk checks run. The continue statements skip
                    // rows that need no change, so updated is set only when a mark actually
                    // changed.
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem playlistItem = this.host.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.title;
                            if (this.host.cacheService.hasItem(uri)) {
                                CacheItem cached = this.host.cacheService.getCacheItem(uri);
                                boolean onDisk = mounted && Audio618000.isCachedOnDisk(this.host, cached.fileName);
                                if (cached.keepForever) {
                                    if (onDisk) {
                                        continue;
                                    }
                                    this.host.cacheService.setKeepForever(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onDisk) {
                                        this.host.cacheService.setKeepForever(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the activity still has its RecyclerView.
            if (!isCancelled() && result && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
