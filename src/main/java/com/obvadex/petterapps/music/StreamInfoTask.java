package com.obvadex.petterapps.music;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status, Shoutcast style: the status line at /7.html
 * (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE) and
 * the genre from the stream's icy-genre header. The callback gets the result on the main thread,
 * StreamInfo.empty() when the server gave nothing usable, and nothing when the task was cancelled.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final String TAG = "StreamInfoTask";
    private static final int TIMEOUT_MILLIS = 4000;
    private static final int MAX_STATUS_BYTES = 4096;

    interface Callback {
        void onStreamInfo(StreamInfo streamInfo);
    }

    private final Callback callback;

    StreamInfoTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        try {
            final URL streamUrl = new URL(params[0]);
            // The status is read before the stream is opened, so this lookup is not counted
            // among the listeners.
            final String[] fields = readStatus(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
            if (fields == null || isCancelled()) {
                return StreamInfo.empty();
            }
            return new StreamInfo(number(fields[1]), number(fields[0]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), readGenre(streamUrl));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no stream info for " + params[0] + ": " + e);
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo streamInfo) {
        callback.onStreamInfo(streamInfo);
    }

    private static int number(final String field) {
        return Integer.parseInt(field.trim());
    }

    /**
     * The comma-separated fields of the status page's body (at least six), or null.
     */
    private static String[] readStatus(final URL statusUrl) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the page, not the stream, to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[1024];
                int count = in.read(buffer);
                while (count != -1 && body.size() < MAX_STATUS_BYTES) {
                    body.write(buffer, 0, count);
                    count = in.read(buffer);
                }
            } finally {
                in.close();
            }
            final String text = body.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim();
            // The song title is last and may itself hold commas.
            final String[] fields = text.split(",", 7);
            return fields.length >= 6 ? fields : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The stream's icy-genre header ("" when missing); only the headers are read.
     */
    private static String readGenre(final URL streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) streamUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.getResponseCode();
            final String genre = connection.getHeaderField("icy-genre");
            return genre == null ? "" : genre.trim();
        } catch (IOException e) {
            Log.w(TAG, "no genre for " + streamUrl + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
