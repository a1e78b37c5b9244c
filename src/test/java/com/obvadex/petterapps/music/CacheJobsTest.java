/*
 * Drives the launcher screen through Host, with a StreamServer on port 8765, and checks what each
 * context-menu cache action does to the cache service, its files and its download notification.
 * setUp starts the server, registers the cache file, launches the activity and waits for the list
 * to fill. It then records the local broadcasts in seen and takes a snapshot of the download
 * notification at each progress broadcast. Every test acts through choose, which long-presses a
 * row and picks a menu entry by its title, and through Host.await, which settles the main looper
 * and delivers service intents until a condition holds.
 */
package com.obvadex.petterapps.music;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.obvadex.petterapps.music.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's cache actions (context-menu groups 11-19) from the app's start, with the stand-in
 * server on the shipped port.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Tied to port 8765, which setUp has to bind; CacheTest reuses this URL and the prefix below.
     */
    static final String URL = "http://localhost:8765/track.wav";
    /**
     * Prefix of the cache service's broadcast actions; the suffix names the event.
     */
    static final String CACHE = "com.obvadex.petterapps.music.AudioCache.broadcast.";
    private StreamServer server;
    private Host host;
    private Audio618000 activity;
    private RecyclerView list;
    private AudioCacheService cache;
    private ShadowNotificationManager notifications;
    /**
     * Holds the last intent for each full action, so a later broadcast with the same action
     * replaces an earlier one.
     */
    private final Map<String, Intent> seen = new HashMap<>();
    /**
     * Captured while the download runs, because the tests check it after the notification has
     * already been removed.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        // other runs on this machine may hold the shipped port for a while
        for (int i = 0; server == null; i++) {
            try {
                server = StreamServer.start(8765);
            } catch (BindException e) {
                // With a 100 ms sleep between tries, this allows about 30 seconds of
                // BindExceptions before the test fails.
                assertTrue("port 8765 busy", i < 300);
                Thread.sleep(100);
            }
        }
        // The cache file name is registered before Host creates the cache service.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        cache = host.cache.get();
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        activity = (Audio618000) host.launch().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // choose needs the row's view holder, so the test waits for the asynchronously loaded
        // adapter to have items.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        final IntentFilter filter = new IntentFilter(CACHE + "ALREADY_IN_CACHE");
        filter.addAction(CACHE + "DELETED");
        filter.addAction("com.obvadex.petterapps.music.FileDownloader.broadcast.PROGRESS");
        // A filter rejects an intent that carries any category the filter lacks, so the default
        // category is added to match the cache broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                seen.put(intent.getAction(), intent);
                // the cache service has handled it already: its notification is up
                if (intent.getAction().endsWith("PROGRESS")) {
                    progress = notifications.getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases port 8765 so the next test can bind it.
        server.stop();
    }

    @Test
    public void downloadFillsCacheThenReportsAlreadyInCache() throws Exception {
        // Row 2 is the row for URL, as the status checks on URL below show.
        choose(2, R.string.audio_context_menu_download);
        host.await(() -> cache.getCacheItem(URL).status == CacheItem.Status.DOWNLOADED);
        final File file = new File(cache.getFilePath(URL));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(8044, file.length());
        assertTrue(cache.isCached(URL));
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        // The progress maximum matches the file length asserted above.
        assertEquals(8044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notifications.getNotification(R.id.audio_download_notification));

        // A second download of an item that is already cached only broadcasts ALREADY_IN_CACHE
        // with the cached file's path.
        choose(2, R.string.audio_context_menu_download);
        host.settle();
        assertEquals(file.getPath(), seen.get(CACHE + "ALREADY_IN_CACHE").getStringExtra("com.obvadex.petterapps.music.extra.TO_PATH"));
        // nothing downloads, so no "Downloading" notification is left up
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        // Streaming URL fails, so the player can only be playing the cached copy.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("not streamed"));
        choose(2, R.string.audio_context_menu_download_and_play);
        host.await(() -> host.player.get().isPlaying());
        assertEquals(URL, host.player.get().getCurrentItem().title);
        assertTrue(cache.isCached(URL));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String live = "http://localhost:8765/live";
        // The /live download is started by intent, and the test waits for bytes on disk so that
        // the cancel from row 3 hits a download that is still running.
        host.app.startService(new Intent("com.obvadex.petterapps.music.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.obvadex.petterapps.music.extra.FROM_URI", live));
        host.settle();
        final File file = new File(cache.getFilePath(live));
        host.await(() -> file.length() > 0);
        choose(3, R.string.audio_context_menu_cancel_download);
        host.await(() -> cache.getCacheItem(live).status == CacheItem.Status.CANCELLED);
        // Cancelling also removes the partial file.
        assertFalse(file.exists());
        assertFalse(cache.isCached(live));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final File file = cachedFile(0);
        choose(2, R.string.audio_context_menu_delete_download);
        host.await(() -> seen.containsKey(CACHE + "DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        // a delete still running when the service is destroyed finishes on its map
        final File again = cachedFile(0);
        // The map is captured before the service is destroyed, so it can still be checked
        // afterwards.
        final AudioCacheMap map = cache.cache;
        seen.clear();
        // The delete is requested directly and the service is destroyed before settling, so the
        // deletion has to complete after onDestroy.
        assertTrue(cache.deleteCache(URL));
        host.cache.destroy();
        host.await(() -> seen.containsKey(CACHE + "DELETED"));
        assertFalse(again.exists());
        assertFalse(map.isCached(URL));
    }

    @Test
    public void playResumesAtSavedPositionAndResetSetsItToZero() throws Exception {
        cachedFile(800);
        choose(2, R.string.audio_context_menu_play);
        host.await(() -> host.player.get().isPlaying());
        // The player starts at the saved 800 ms or later. Idling the looper for 500 ms advances
        // it, so pausing saves at least 800 + 500 = 1300.
        assertTrue(host.player.get().getPosition() >= 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        choose(2, R.string.audio_context_menu_pause);
        host.await(() -> host.player.get().isPaused());
        assertTrue(cache.getCacheItem(URL).savedPosition >= 1300);
        choose(2, R.string.audio_context_menu_reset_position);
        // Reset takes effect at once on both the saved entry and the player, with no settling
        // needed.
        assertEquals(0, cache.getCacheItem(URL).savedPosition);
        assertEquals(0, host.player.get().getPosition());
    }

    @Test
    public void downloadWithoutNetworkQueuesNothing() throws Exception {
        // A null active network makes Utils.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(2, R.string.audio_context_menu_download);
        host.settle();
        // No service start is recorded, and the item stays NONE.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(URL).status);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    /**
     * A downloaded file of the URL track in the cache, with its saved position.
     */
    private File cachedFile(final int position) throws IOException {
        // Writes 64 zero bytes under the map's generated name, then marks the entry kept forever
        // and downloaded, so no server download is involved.
        final String name = cache.cache.generateFileName(URL);
        final File file = new File(cache.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        cache.cache.setFileName(URL, name);
        cache.setKeepForever(URL, true);
        cache.setStatus(URL, CacheItem.Status.DOWNLOADED);
        cache.setSavedPosition(URL, position);
        return file;
    }

    /**
     * Long-presses the row and picks the entry from its context menu, as a user does.
     */
    private void choose(final int row, final int title) {
        // A RecyclerView creates view holders only after measure and layout. Without them,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The long-press shows the context menu as the latest AlertDialog, and its list items are
        // MenuItems.
        final ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (activity.getString(title).equals(((MenuItem) options.getAdapter().getItem(i)).getTitle().toString())) {
                options.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        // Reached only when no entry's title matches.
        fail("no " + activity.getString(title));
    }
}
