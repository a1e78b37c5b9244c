package com.obvadex.petterapps.music;

/**
 * The playlist manager's state. It is stored by name in preferences and sent by name in the
 * manager's STATUS extra.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
