package com.obvadex.petterapps.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list with its current index, its shuffle order and its modes. The current index
 * always points into {@code items}; {@code shuffledItems} only gives the play order in SHUFFLE
 * mode.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum CreationType {AUTOMATIC}

    /**
     * COMPLETED means the track ended, so ONE_TRACK repeats it.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    static final String DEFAULT_FOLDER = "audio";

    String playlistId;
    String name;
    String folderPath;
    String description;
    String author;
    String version;
    String className;
    CreationType creationType;
    long createdAt;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    List<AudioItem> items;
    List<AudioItem> shuffledItems;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    Playlist(final PlaylistLoader loader, final Context context) {
        final Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        folderPath = loaded.folderPath;
        description = loaded.description;
        author = loaded.author;
        version = loaded.version;
        className = loaded.className;
        creationType = loaded.creationType;
        createdAt = loaded.createdAt;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    static void ensureLoaded() {
        // nothing is loaded lazily: a Playlist is complete once built or loaded
    }

    /**
     * The shipped list holds online tracks: with an active network it goes through the manager
     * (saved file, refresh), offline it is built directly from the bundled arrays.
     */
    static boolean isExpandable(final Context context) {
        return Utils.isNetworkAvailable();
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Same playlist, not necessarily the same instance. False for null.
     */
    boolean matches(final Playlist other) {
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current index (-1).
     */
    void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.title;
    }

    void shuffle() {
        shuffledItems = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the previous track of the play order. At the start of the list it wraps only with
     * ALL_TRACKS. With no current track the first one of the order is taken.
     */
    boolean previous() {
        return step(-1);
    }

    /**
     * Moves to the next track of the play order; false when there is none (end of the list
     * without ALL_TRACKS, or an empty list). A COMPLETED track with ONE_TRACK stays current.
     */
    boolean advance(final AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    private boolean step(final int delta) {
        final List<AudioItem> order = playOrder();
        final int count = order.size();
        if (count == 0) {
            return false;
        }
        int position;
        if (isValidIndex(currentIndex)) {
            position = indexOf(order, items.get(currentIndex)) + delta;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = (position + count) % count;
            }
        } else {
            position = 0;
        }
        currentIndex = indexOf(items, order.get(position));
        return true;
    }

    /**
     * shuffledItems in SHUFFLE mode when it holds the same tracks count as items, otherwise items.
     */
    private List<AudioItem> playOrder() {
        if (items == null) {
            return Collections.emptyList();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size()) {
            return shuffledItems;
        }
        return items;
    }

    /**
     * Position of the item in the list, by identity first, then by equals.
     */
    private static int indexOf(final List<AudioItem> list, final AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return list.indexOf(item);
    }

    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, WAITING, RUNNING, CANCELLED, COMPLETE}

        String playlistId;
        String name;
        String folderPath;
        String description;
        String author;
        String version;
        String className;
        CreationType creationType;
        ShuffleMode defaultMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long createdAt;
        volatile ExpanderState expanderState = ExpanderState.PENDING;

        PlaylistExpander(final Context context) {
            folderPath = DEFAULT_FOLDER;
        }

        PlaylistExpander(final String playlistId, final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Builds the items from the four parallel arrays. They must all exist with one length,
         * otherwise items stays null. Each type must be an AudioItem.Kind constant name. A cancel
         * stops the loop and leaves the state CANCELLED.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (expanderState == ExpanderState.CANCELLED) {
                return this;
            }
            expanderState = ExpanderState.RUNNING;
            items = null;
            if (!(files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length)) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (expanderState == ExpanderState.CANCELLED) {
                        return this;
                    }
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.location = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.kind = AudioItem.Kind.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            if (expanderState == ExpanderState.CANCELLED) {
                return this;
            }
            createdAt = System.currentTimeMillis();
            expanderState = ExpanderState.COMPLETE;
            return this;
        }

        /**
         * Stops a running expand; a complete expander stays complete.
         */
        void cancel() {
            if (expanderState != ExpanderState.COMPLETE) {
                expanderState = ExpanderState.CANCELLED;
            }
        }

        /**
         * True only when the expander was cancelled.
         */
        boolean isFinished() {
            return expanderState == ExpanderState.CANCELLED;
        }

        /**
         * A new Playlist with this expander's fields, no current track and the player stopped.
         * Its shuffle order is always a fresh shuffle, used when the mode is SHUFFLE.
         */
        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.folderPath = folderPath;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.className = className;
            playlist.creationType = creationType;
            playlist.createdAt = createdAt;
            playlist.shuffleMode = defaultMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files dir. {@code state} may be set to
     * CANCELLED from another thread; a load checks it between its steps.
     */
    public static class PlaylistLoader {

        public enum LoaderState {IDLE, READING, PARSING, DONE, CANCELLED, FAILED}

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        volatile LoaderState state = LoaderState.IDLE;
        long loadTime;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True only when the loader was cancelled.
         */
        boolean isFinished() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Unparseable content leaves the
         * state FAILED; success leaves it DONE with loadTime set to when the list was saved.
         */
        void load(final Context context, final String name) throws IOException {
            if (!enter(LoaderState.READING)) {
                return;
            }
            final String text;
            final InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
            if (!enter(LoaderState.PARSING)) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist loaded = new Playlist();
                final long savedAt = json.getLong("savedAt");
                loaded.playlistId = optString(json, "playlistId");
                loaded.name = optString(json, "name");
                loaded.folderPath = optString(json, "folderPath");
                loaded.description = optString(json, "description");
                loaded.author = optString(json, "author");
                loaded.version = optString(json, "version");
                loaded.className = optString(json, "className");
                final String creationType = optString(json, "creationType");
                loaded.creationType = creationType == null ? null : CreationType.valueOf(creationType);
                loaded.createdAt = json.getLong("createdAt");
                final String shuffleMode = optString(json, "shuffleMode");
                loaded.shuffleMode = shuffleMode == null ? null : ShuffleMode.valueOf(shuffleMode);
                final String repeatMode = optString(json, "repeatMode");
                loaded.repeatMode = repeatMode == null ? null : RepeatMode.valueOf(repeatMode);
                final String playerState = optString(json, "playerState");
                if (playerState != null) {
                    loaded.playerState = AudioService.PlayerState.valueOf(playerState);
                }
                final JSONArray items = json.getJSONArray("items");
                loaded.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    final JSONObject itemJson = items.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.title = optString(itemJson, "title");
                    item.name = optString(itemJson, "name");
                    item.artist = optString(itemJson, "artist");
                    item.album = optString(itemJson, "album");
                    item.year = optString(itemJson, "year");
                    item.description = optString(itemJson, "description");
                    final String source = optString(itemJson, "source");
                    item.source = source == null ? null : AudioItem.Kind.valueOf(source);
                    loaded.items.add(item);
                }
                if (json.isNull("shuffledOrder")) {
                    loaded.shuffle();
                } else {
                    final JSONArray order = json.getJSONArray("shuffledOrder");
                    loaded.shuffledItems = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        final int index = order.getInt(i);
                        if (!loaded.isValidIndex(index)) {
                            throw new JSONException("shuffled index out of range: " + index);
                        }
                        loaded.shuffledItems.add(loaded.items.get(index));
                    }
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                if (!enter(LoaderState.DONE)) {
                    return;
                }
                playlist = loaded;
                loadTime = savedAt;
            } catch (JSONException | IllegalArgumentException e) {
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as savedAt.
         */
        void save(final Context context, final String name) throws IOException {
            final String text;
            try {
                final JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("folderPath", playlist.folderPath);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("className", playlist.className);
                json.put("creationType", playlist.creationType == null ? null : playlist.creationType.name());
                json.put("createdAt", playlist.createdAt);
                json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("playerState", playlist.playerState == null ? null : playlist.playerState.name());
                final JSONArray items = new JSONArray();
                final List<AudioItem> list = playlist.items == null ? Collections.<AudioItem>emptyList() : playlist.items;
                for (final AudioItem item : list) {
                    final JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("name", item.name);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("description", item.description);
                    itemJson.put("source", item.source == null ? null : item.source.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                if (playlist.shuffledItems != null) {
                    // the shuffled order is stored as indices into items
                    final JSONArray order = new JSONArray();
                    for (final AudioItem item : playlist.shuffledItems) {
                        final int index = indexOf(list, item);
                        if (index >= 0) {
                            order.put(index);
                        }
                    }
                    json.put("shuffledOrder", order);
                }
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
        }

        /**
         * Moves to the next state unless the load was cancelled meanwhile.
         */
        private boolean enter(final LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * The string value, or null when the key is missing or JSON null.
         */
        private static String optString(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
