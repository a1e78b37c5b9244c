/*
 * Checks connectivity through the application's connectivity service, which it gets from
 * ActivityThread.currentApplication(), so callers need no Context.
 */
package com.obvadex.petterapps.music;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class Utils {
    private Utils() {
    }

    /**
     * True when the active network is connected.
     */
    static boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
