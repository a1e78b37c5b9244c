package com.obvadex.petterapps.music;

/**
 * A download waiting for the cache service; only the screen's field of this type exists.
 */
final class PendingDownload {
}
