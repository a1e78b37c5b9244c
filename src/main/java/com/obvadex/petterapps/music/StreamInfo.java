package com.obvadex.petterapps.music;

/**
 * A live stream's status as its Shoutcast-style server reports it.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String genre;

    StreamInfo(final int online, final int currentListeners, final int peakListeners, final int maxListeners,
               final int uniqueListeners, final int bitrate, final String genre) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.genre = genre == null ? "" : genre;
    }

    /**
     * The shared instance for "the server gave nothing usable", compared by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getGenre() {
        return genre;
    }
}
