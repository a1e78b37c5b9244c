/*
 * Runs HTTP downloads in a started service, one worker thread each, keyed by source URI in a
 * concurrent map shared by the main thread and the workers. onStartCommand either cancels the
 * download of a URI or starts one when none runs for it. Each worker broadcasts DOWNLOADING, then
 * PROGRESS while copying, then one of CANCELLED, ERROR or DOWNLOADED, deleting the written file on
 * cancel or error. A worker removes its map entry before its last broadcast and, once the map is
 * empty, stops the service with the newest start id.
 */
package com.obvadex.petterapps.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on its own thread, and reports by local
 * broadcast. The CANCEL action stops the running download of FROM_URI. The service stops itself
 * when no download is left.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.obvadex.petterapps.music.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix followed by DOWNLOADING, PROGRESS, CANCELLED, ERROR or
     * DOWNLOADED.
     */
    private static final String BROADCAST_PREFIX = "com.obvadex.petterapps.music.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.obvadex.petterapps.music.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obvadex.petterapps.music.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.obvadex.petterapps.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvadex.petterapps.music.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvadex.petterapps.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.obvadex.petterapps.music.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obvadex.petterapps.music.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.obvadex.petterapps.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obvadex.petterapps.music.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvadex.petterapps.music.extra.ERROR_MESSAGE";
    /**
     * Used for both the connect timeout and the read timeout, so each can block up to 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Holds at most one download per source URI; entries are added on the main thread and removed
     * by worker threads, hence the concurrent map.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Volatile because the main thread writes it and worker threads read it when stopping the
     * service.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // stopSelf(int) only stops the service when given the most recent start id, so workers
        // finishing later use this value.
        lastStartId = startId;
        final String fromUri = (intent != null) ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                final Download download = downloads.get(fromUri);
                if (download != null) {
                    // The download's own thread broadcasts CANCELLED once it ends, with the full
                    // set of request extras.
                    download.cancel();
                } else {
                    // Nothing runs for it: an untagged CANCELLED only resets the item's status.
                    final Intent answer = new Intent(BROADCAST_PREFIX + "CANCELLED");
                    answer.addCategory(Intent.CATEGORY_DEFAULT);
                    answer.putExtra(EXTRA_FROM_URI, fromUri);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
                }
            } else if (!downloads.containsKey(fromUri)) {
                final Download download = new Download(intent);
                // Put into the map before the thread starts, so the worker's remove can never run
                // ahead of this put.
                downloads.put(fromUri, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        // Covers starts that leave nothing running, such as a cancel for an unknown URI or an
        // intent without FROM_URI.
        if (downloads.isEmpty())
            stopSelf(startId);
        // Not restarted after the process is killed, so downloads in progress then are not
        // resumed.
        return START_NOT_STICKY;
    }

    private final class Download implements Runnable {
        private final Intent request;
        private volatile boolean cancelled;
        /**
         * Set only while fetch holds an open connection, so cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        Download(final Intent request) {
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            // Closing the connection ends a blocked read.
            final HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        /**
         * A broadcast carrying FROM_URI, TO_PATH and the request's cache filename and auto-play
         * extras.
         */
        private Intent answer(final String name) {
            final Intent answer = new Intent(BROADCAST_PREFIX + name);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
            answer.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
            answer.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            answer.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            final PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null)
                answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            return answer;
        }

        private void send(final Intent answer) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(answer);
        }

        @Override
        public void run() {
            final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
            final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
            String error;
            // Sent before connecting, so even a download cancelled at once reports DOWNLOADING
            // first.
            send(answer("DOWNLOADING"));
            try {
                error = fetch(fromUri, file);
            } catch (IOException e) {
                // Exceptions without a message are reported by their toString, which at least
                // names the exception class.
                error = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
            if (cancelled || error != null)
                file.delete();
            // Removed before the final broadcast, so a new start for the same URI sent in response
            // is accepted rather than ignored.
            downloads.remove(fromUri);
            // Checked before error because disconnecting on cancel can make the read throw, which
            // would otherwise be reported as ERROR.
            if (cancelled) {
                send(answer("CANCELLED"));
            } else if (error != null) {
                send(answer("ERROR").putExtra(EXTRA_ERROR_MESSAGE, error));
            } else {
                send(answer("DOWNLOADED"));
            }
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }

        /**
         * Returns an error message, or null when the file was written or the download cancelled.
         */
        private String fetch(final String fromUri, final File file) throws IOException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = conn;
            try {
                // Catches a cancel that arrived before the connection was stored, when cancel had
                // nothing to disconnect; returning null lets run report CANCELLED.
                if (cancelled)
                    return null;
                final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    conn.setRequestProperty("Accept", accept);
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // Connects and sends the request, blocking within the timeouts set above.
                final int code = conn.getResponseCode();
                // Only status 200 is accepted; a 404, for example, yields a message like "HTTP 404
                // Not Found".
                if (code != HttpURLConnection.HTTP_OK)
                    return "HTTP " + code + " " + conn.getResponseMessage();
                final String contentType = conn.getContentType();
                // Parameters are stripped and case folded, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; a missing header gives "".
                final String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
                final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Entries are matched exactly against the lowercased type, so they must be
                // lowercase with no parameters.
                if (refused != null && refused.contains(mimeType))
                    return "Unacceptable content type: " + mimeType;
                final long total = conn.getContentLength(); // -1 when unknown
                // The mkdirs result is ignored; a directory that cannot be made shows up as an
                // IOException from FileOutputStream.
                file.getParentFile().mkdirs();
                final InputStream in = conn.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    long done = 0;
                    // Starting at zero makes now minus lastReport exceed the interval, so the
                    // first chunk is reported.
                    long lastReport = 0; // so the first chunk is reported
                    int count;
                    // The flag is tested before each read; a read already blocked is ended by
                    // cancel's disconnect instead.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        final long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            // With 100 ms between chunks, roughly every third chunk is reported;
                            // TOTAL_BYTES stays -1 when the length is unknown.
                            send(answer("PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Also reached when the loop stopped on cancel; run tells the two apart by the
                // cancelled flag.
                return null;
            } finally {
                // Cleared before disconnecting so a later cancel does not act on a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }
    }
}
