package com.obvadex.petterapps.music;

/**
 * The tags of a track as the device reports them. Any of them may be null.
 */
class AudioInfo {
    private static final AudioInfo EMPTY = new AudioInfo(null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;

    AudioInfo(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared instance for "nothing could be read", compared by identity.
     */
    static AudioInfo empty() {
        return EMPTY;
    }
}
