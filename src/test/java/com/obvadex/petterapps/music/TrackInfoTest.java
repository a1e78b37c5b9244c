/*
 * Robolectric tests of Track info, chosen from a row's long-press menu. A ProgressDialog, managed
 * dialog 3, shows while a TrackInfoTask looks the track up; it is removed when the lookup ends or
 * is cancelled, and dialog 2 then shows the info. Asset rows read tags from
 * ShadowMediaMetadataRetriever. Through liveAt, the live row is pointed at a local StreamServer, a
 * closed port or a silent socket. Each test launches offline in setUp, and tearDown closes the
 * test's listener sockets and its server.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvadex.petterapps.music.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from the context menu: progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio618000 activity;
    private StreamServer server;
    /**
     * An empty array lets tearDown loop safely in tests that open no listeners.
     */
    private Socket[] listeners = new Socket[0];

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Offline the list is built at once from the bundled arrays: the rows stay the screen's own
        // (online the playlist manager swaps its list in later).
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch(host);
    }

    @After
    public void tearDown() throws Exception {
        // Listeners close before the server stops; server stays null in tests that never start
        // one.
        for (final Socket socket : listeners) {
            socket.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Launches the app and waits for its track list. */
    static Audio618000 launch(final Host host) throws Exception {
        // The launcher activity is Audio618000; await blocks until the adapter holds at least one
        // row.
        final Audio618000 activity = (Audio618000) host.launch().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Long-presses the row (laid out first) and returns the entries of the context menu it opens. */
    static ListView menu(final Activity activity, final int row) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt(row) is the row at that position only while the list sits at its top, and the
        // long press must be reported as handled.
        assertTrue(list.getChildAt(row).performLongClick());
        // The long press opens an AlertDialog whose ListView holds the menu entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void choose(final ListView menu, final String entry) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries match by their string form, and the first match is clicked; an entry that is
            // not offered fails the test.
            if (entry.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        fail(entry + " is not offered");
    }

    /**
     * Points the live row at a port of this test's own: other test runs on this machine use the
     * shipped port 8765.
     */
    private String liveAt(final int port) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 3's title holds the stream URL; replacing :8765/ with the given port, for example
        // :40123/, redirects it, while a title without :8765/ stays as it is. The new URL is
        // returned for comparison with lastBadHtml.
        final AudioItem live = ((PlaylistAdapter) list.getAdapter()).getItemAt(3);
        live.title = live.title.replace(":8765/", ":" + port + "/");
        return live.title;
    }

    private void trackInfo(final int row) {
        choose(menu(activity, row), "Track info");
        final Dialog progress = ShadowDialog.getLatestDialog();
        // Choosing Track info must first show a ProgressDialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private Dialog awaitInfo() throws InterruptedException {
        // Waits until managed dialog 2, the info dialog, was the last one shown; comparing from
        // Integer.valueOf(2) copes with a null id before any dialog shows.
        host.await(() -> Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId()));
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(final Dialog dialog, final int id) {
        final View view = dialog.findViewById(id);
        // A view that is not VISIBLE gives null, so assertNull checks that a field is hidden.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    @Test
    public void assetShowsTheDeviceTagsAndDescription() throws Exception {
        // With this transform, Robolectric keys a file-descriptor data source as fd@ plus its
        // offset. The source built below from the asset's own offset therefore matches what the
        // app sets when it opens row 0's tone, and the tags added here come back.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        final long offset;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/tone1.wav")) {
            offset = fd.getStartOffset();
        }
        final DataSource source = DataSource.toDataSource("fd@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine 440");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(0);
        final Dialog info = awaitInfo();
        assertEquals("Sine 440", text(info, R.id.title_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A bundled tone of one and a half seconds.", text(info, R.id.description_text));
        // The asset has no artist or album tags and is not a stream, so those headings and texts
        // are GONE.
        for (final int hidden : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(hidden).getVisibility());
        }
        // The progress dialog, id 3, is gone once the info shows.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Port 0 binds any free port, so this run does not clash with a server on 8765.
        server = StreamServer.start(0);
        liveAt(server.getPort());
        listeners = new Socket[]{listen(), listen(), listen()};
        // One listener leaves, so the current count is below the peak.
        listeners[2].setSoLinger(true, 0);
        listeners[2].close();
        // An abortive close makes the server's next write to that socket fail and drop the
        // listener; waiting until the status starts with 2, avoids racing that.
        host.await(() -> status().startsWith("2,"));
        trackInfo(3);
        final Dialog info = awaitInfo();
        final String nl = System.getProperty("line.separator");
        assertEquals("Live Stream" + nl + nl + "Electronic", text(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 2 (1 unique)" + nl + "Peak listeners: 3" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
    }

    private String status() {
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + server.getPort() + "/7.html").openStream(), "UTF-8")) {
            // The \A delimiter reads the whole page as one token, and removing the tags leaves the
            // bare comma-separated status line.
            return in.useDelimiter("\\A").next().replaceAll("<[^>]*>", "");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A listener of the live stream, counted once the server has sent its headers. */
    private Socket listen() throws Exception {
        // The server adds a /live client to its listeners before sending headers, so reading
        // through the end of the headers guarantees it is counted; the stream body is never read.
        final Socket socket = new Socket("127.0.0.1", server.getPort());
        final OutputStream out = socket.getOutputStream();
        out.write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        final InputStream in = socket.getInputStream();
        int matched = 0;
        while (matched < 4) {
            final int b = in.read();
            assertTrue(b != -1);
            // matched counts the bytes of CRLF CRLF seen in a row, and -1 above means the server
            // closed first. A mismatch restarts at 1 if the byte is CR, else at 0; for CR CR LF CR
            // LF the count goes 1, 1, 2, 3, 4.
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return socket;
    }

    @Test
    public void deadServerGivesEmptyInfoAndIsNotAskedAgain() throws Exception {
        final int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the lookup's
        // connection fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final String url = liveAt(port);
        trackInfo(3);
        final Dialog info = awaitInfo();
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The failed status URL is remembered as lastBadHtml.
        assertEquals(url, activity.lastBadHtml);
        info.dismiss();

        // A server now runs on that port, yet the second lookup leaves the status text empty,
        // since the URL recorded as bad is not asked again.
        server = StreamServer.start(port);
        trackInfo(3);
        awaitInfo();
        // Robolectric prepares a managed dialog only once: what a device would show is in the fields.
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A server that takes the connection and never answers keeps the lookup running.
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Declared outside the try so that the wait after finally can use it.
        final TrackInfoTask task;
        try {
            liveAt(silent.getLocalPort());
            trackInfo(3);
            task = activity.trackInfoTask;
            // Cancelling the progress dialog must cancel the task and remove dialog 3.
            ShadowDialog.getLatestDialog().cancel();
            host.settle();
            assertTrue(task.isCancelled());
            assertNull(shadowOf(activity).getDialogById(3));
        } finally {
            // Closed in finally, also when an assert above fails; the task is then awaited until
            // FINISHED.
            silent.close();
        }
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The info dialog never showed, since the last shown id stays 3, and no bad URL was
        // recorded.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void missingAssetClosesTheProgressDialog() throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItemAt(0).title = "gone.wav";
        trackInfo(0);
        host.settle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // The info dialog never showed, and the progress dialog was removed.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
    }
}
