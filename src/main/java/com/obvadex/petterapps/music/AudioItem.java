/*
 * Items cross component boundaries as Parcelables, so writeToParcel and CREATOR must keep the same
 * field order, with the kind sent as its enum name. There are two notions of identity. equals and
 * hashCode compare the exact location, kind and display name. isSameTrack compares only the
 * trimmed, case-insensitive location and the kind, and AudioService uses it to tell whether the
 * track changed. Builder maps its own field names onto these fields.
 */
package com.obvadex.petterapps.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track. {@code title} is the track's location (asset path relative to the playlist folder,
 * file path or URL) and is used as path, URI and cache key; {@code name} is the display title.
 */
public class AudioItem implements Parcelable {

    /**
     * The constant names are the values of R.array.Audio618000_track_types.
     */
    public enum Kind {
        ASSET, FILE, URL, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * A shared instance with every field null, returned by empty(); any change to it would show in
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.name = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            final String kind = in.readString();
            // A null kind survives the round trip; an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.source = kind == null ? null : Kind.valueOf(kind);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    String title;
    String name;
    String artist;
    String album;
    String year;
    String description;
    Kind source;

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the string; null becomes "".
     */
    static String normalize(final String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Same location (normalized, ignoring case) and same kind. False when either is null.
     */
    static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // For example, " Song.MP3" and "song.mp3" of the same kind match here but are not equal
        // under equals.
        return a.source == b.source && normalize(a.title).equalsIgnoreCase(normalize(b.title));
    }

    /**
     * False for a null or empty location; a location of only spaces still counts as a title here.
     */
    boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    boolean isAssetFile() {
        return source == Kind.ASSET;
    }

    /**
     * Only URL items count as downloadable; LIVE streams do not.
     */
    boolean isDownloadable() {
        return source == Kind.URL;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(title, other.title) && source == other.source
                && ObjectUtils.areEqual(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items get equal hashes.
        return Arrays.hashCode(new Object[]{title, source, name});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(source == null ? null : source.name());
    }

    static class Builder {
        String location;
        String title;
        String description;
        Kind kind;

        AudioItem build() {
            final AudioItem item = new AudioItem();
            // location becomes title and title becomes name, so Builder.title is the display
            // title.
            item.title = location;
            item.name = title;
            item.description = description;
            item.source = kind;
            return item;
        }
    }
}
