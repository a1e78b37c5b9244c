package com.obvadex.petterapps.music;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * Downloads are allowed whenever a network is available.
     */
    static boolean isDownloadAllowed() {
        return Utils.isNetworkAvailable();
    }
}
