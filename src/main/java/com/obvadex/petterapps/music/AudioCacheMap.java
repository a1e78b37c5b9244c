package com.obvadex.petterapps.music;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a URI key to its CacheItem, least recently used first, with at most capacity entries. All
 * cached files live in getDirectory().
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    OnDeleteListener deleteListener;
    CachingTask.StatusCallback statusCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private String directory;

    AudioCacheMap(final int capacity, final OnDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry of key, creating it when missing. Making room removes the oldest entry that
     * is not kept forever and deletes its file; when every entry is kept forever the map grows.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            if (items.size() >= capacity)
                evictOldest();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evictOldest() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            final CacheItem item = entry.getValue();
            if (!item.keepForever) {
                iterator.remove();
                if (item.fileName.length() > 0) {
                    final File file = new File(getDirectory(), item.fileName);
                    final boolean success = file.delete() || !file.exists();
                    if (deleteListener != null)
                        deleteListener.onDeleted(entry.getKey(), file.getPath(), success);
                }
                return;
            }
        }
    }

    private void changeStatus(final String key, final CacheItem item, final CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, status);
        }
    }

    public final synchronized void setSize(final String key, final int size) {
        obtain(key).size = size;
    }

    public final synchronized void setSizeAndStatus(final String key, final int size, final CacheItem.Status status) {
        final CacheItem item = obtain(key);
        item.size = size;
        changeStatus(key, item, status);
    }

    public final synchronized void setStatus(final String key, final CacheItem.Status status) {
        changeStatus(key, obtain(key), status);
    }

    /**
     * A change of the flag is reported like a status change, so that it gets saved.
     */
    public final synchronized void setKeepForever(final String key, final boolean keepForever) {
        final CacheItem item = obtain(key);
        if (item.keepForever != keepForever) {
            item.keepForever = keepForever;
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, item.status);
        }
    }

    public final synchronized void setFileName(final String key, final String name) {
        obtain(key).fileName = name;
    }

    public final synchronized void setSavedPosition(final String key, final int position) {
        obtain(key).savedPosition = position;
    }

    public final synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public final synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() when there is no entry.
     */
    public final synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True when the entry has a file that was downloaded and not deleted since. Whether the file is
     * still on disk is for the caller to check.
     */
    public final synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0
                && (item.keepForever || item.status == CacheItem.Status.DOWNLOADED);
    }

    public final synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Empty when the entry has no file name.
     */
    public final synchronized String getFilePath(final String key) {
        final String name = getFileName(key);
        return (name.length() > 0) ? getDirectory() + "/" + name : "";
    }

    /**
     * The "audio" folder of the app's cache directory on external storage.
     */
    public final synchronized String getDirectory() {
        if (directory == null)
            directory = ActivityThread.currentApplication().getExternalCacheDir().getAbsolutePath() + "/audio";
        return directory;
    }

    /**
     * A name in getDirectory() for the file of uri: a hash of the URI plus the extension of its
     * last path segment, with a counter appended when another entry or file already has it.
     */
    public final synchronized String generateFileName(final String uri) {
        String extension = "";
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+"))
            extension = segment.substring(dot);
        final String base = Integer.toHexString(uri.hashCode());
        final String own = getFileName(uri);
        String name = base + extension;
        for (int i = 1; !name.equals(own) && isTaken(name); i++)
            name = base + "_" + i + extension;
        return name;
    }

    private boolean isTaken(final String name) {
        for (final CacheItem item : items.values()) {
            if (name.equals(item.fileName))
                return true;
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * Copies the entries of other whose keys this map lacks.
     */
    public final void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    final CacheItem source = entry.getValue();
                    final CacheItem item = obtain(entry.getKey());
                    item.status = source.status;
                    item.fileName = source.fileName;
                    item.size = source.size;
                    item.keepForever = source.keepForever;
                    item.savedPosition = source.savedPosition;
                }
            }
        }
    }

    /**
     * Writes all entries, least recently used first, for readFrom.
     */
    final synchronized void writeTo(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_MAGIC);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeLong(item.size);
            out.writeBoolean(item.keepForever);
            out.writeInt(item.savedPosition);
        }
        out.flush();
    }

    /**
     * Adds the entries written by writeTo, without callbacks. Bad content throws an IOException.
     */
    final synchronized void readFrom(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != FILE_MAGIC)
            throw new IOException("Not an audio cache file");
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status", e);
            }
            item.fileName = in.readUTF();
            item.size = in.readLong();
            item.keepForever = in.readBoolean();
            item.savedPosition = in.readInt();
            items.put(key, item);
        }
    }
}
