/*
 * Tests AudioCacheMap on its own (eviction, status callback, merge), the cache service's jobs sent
 * as intents and delivered by Host, and the saved cache file across a simulated process restart.
 * setUp starts a StreamServer on a free port, registers NAME and creates Host. It records the
 * cache and loader broadcasts in seen, keyed by the last segment of the action, so tests wait with
 * Host.await on keys such as "DOWNLOADED".
 */
package com.obvadex.petterapps.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvadex.petterapps.music.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache map's rules, the cache service's jobs by intent, and its file across restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URL = CacheJobsTest.URL;
    private static final String NAME = "audio_cache.dat";
    /**
     * An older cache file name, which startup merges into the current map and then deletes.
     */
    private static final String OLD = "Audio618000_cache.dat";
    private static final String EXTRA = "com.obvadex.petterapps.music.extra.";
    private final Map<String, Intent> seen = new HashMap<>();
    private StreamServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; tests that download build their URLs from
        // getPort.
        server = StreamServer.start(0);
        AudioCacheService.registerCache(NAME, null);
        host = new Host();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(CacheJobsTest.CACHE + action);
        }
        filter.addAction("com.obvadex.petterapps.music.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The key is the text after the last dot: an action ending in broadcast.DOWNLOADED
                // is stored as "DOWNLOADED".
                seen.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullMapDropsTheOldestEntryNotKeptForeverWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity is 2. After a and b, adding c makes three entries, so b, the oldest entry that
        // is not kept forever, is dropped and its file is deleted.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        final File file = new File(map.getDirectory(), "b.wav");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setKeepForever("a", true);
        map.setFileName("b", "b.wav");
        map.setStatus("c", CacheItem.Status.QUEUED);
        // The deletion callback receives the key, the path and whether the delete succeeded.
        assertEquals(Collections.singletonList("b " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.hasItem("a") && !map.hasItem("b") && map.hasItem("c"));
        // with every entry kept forever the map grows
        map.setKeepForever("c", true);
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertTrue(map.hasItem("a") && map.hasItem("c") && map.hasItem("d"));
    }

    @Test
    public void statusCallbackHearsChangesOnly() {
        final List<String> heard = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(4, null);
        // Expected trace: setStatus and setSizeAndStatus each report QUEUED, the keep-forever and
        // position setters report nothing, and the last setStatus reports DOWNLOADED.
        map.statusCallback = (key, status) -> heard.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setSizeAndStatus("a", 10, CacheItem.Status.QUEUED);
        map.setKeepForever("a", true);
        map.setKeepForever("a", true);
        map.setSavedPosition("a", 5);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a DOWNLOADED"), heard);
    }

    @Test
    public void mergeAddsOnlyMissingEntries() {
        final AudioCacheMap map = new AudioCacheMap(4, null);
        final AudioCacheMap other = new AudioCacheMap(4, null);
        map.setSavedPosition("a", 1);
        other.setSavedPosition("a", 2);
        other.setFileName("b", "b.wav");
        other.setKeepForever("b", true);
        // a is in both maps, so map keeps its own position 1. b is only in other, so it is copied
        // with its file name and keep-forever flag.
        map.mergeFrom(other);
        assertEquals(1, map.getItem("a").savedPosition);
        assertTrue(map.getItem("b").keepForever);
        assertEquals("b.wav", map.getFileName("b"));
    }

    @Test
    public void downloadAndDeleteByIntent() throws Exception {
        final String url = "http://127.0.0.1:" + server.getPort() + "/track.wav";
        send("DOWNLOAD", url);
        host.await(() -> seen.containsKey("DOWNLOADED"));
        final File file = new File(seen.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(8044, file.length());
        send("DELETE", url);
        host.await(() -> seen.containsKey("DELETED"));
        assertFalse(file.exists());
        assertFalse(host.cache.get().isCached(url));
    }

    @Test
    public void downloadOfAWebPageFailsWithItsError() throws Exception {
        final String url = "http://127.0.0.1:" + server.getPort() + "/page.html";
        send("DOWNLOAD", url);
        host.await(() -> seen.containsKey("ERROR"));
        // A text/html response fails the download: the message arrives in the FILE extra, the
        // status becomes ERROR and no file is left.
        assertEquals("Unacceptable content type: text/html", seen.get("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, host.cache.get().getCacheItem(url).status);
        assertFalse(new File(host.cache.get().getFilePath(url)).exists());
    }

    @Test
    public void savedMapSurvivesARestartAndLoadRestoresIt() throws Exception {
        final ActivityController<?> screen = host.launch();
        // the first load finds no file
        host.await(() -> seen.containsKey("ERROR"));
        host.cache.get().setSavedPosition(URL, 700);
        // SAVE_CACHE needs no URI, so send passes null.
        send("SAVE_CACHE", null);
        host.await(() -> seen.containsKey("SAVED"));
        // a file beside the current one loads, and loads again when asked
        final Intent load = new Intent("com.obvadex.petterapps.music.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat");
        // other.dat is saved from the current map and loaded, then overwritten with an empty map
        // and loaded again. Removing LOADED from seen each time makes each wait need a new
        // broadcast.
        AudioCacheSaver.save(host.app, "other.dat", host.cache.get().cache);
        host.app.startService(load);
        host.await(() -> seen.remove("LOADED") != null);
        AudioCacheSaver.save(host.app, "other.dat", new AudioCacheMap(4, null));
        host.app.startService(load);
        host.await(() -> seen.remove("LOADED") != null);
        assertFalse(AudioCacheService.findCache("other.dat").hasItem(URL));

        // a new process: nothing is left in memory
        screen.pause().stop().destroy();
        host.cache.destroy();
        AudioCacheService.registerCache(NAME, null);
        final Host second = new Host();
        second.launch();
        final AudioCacheService cache = second.cache.get();
        second.await(() -> cache.getCacheItem(URL).savedPosition == 700);

        // the file's entries win, those only in memory stay
        cache.setSavedPosition(URL, 5);
        cache.setStatus("other", CacheItem.Status.QUEUED);
        send("LOAD_CACHE", null);
        second.await(() -> cache.getCacheItem(URL).savedPosition == 700);
        assertTrue(cache.hasItem("other"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(4, null);
        old.setSavedPosition(URL, 300);
        AudioCacheSaver.save(host.app, OLD, old);
        final File file = host.app.getFileStreamPath(OLD);
        host.launch();
        host.await(() -> !file.exists());
        assertEquals(300, host.cache.get().getCacheItem(URL).savedPosition);
        // The merged entries land in the map registered under NAME, and the old name is marked as
        // not found.
        assertSame(host.cache.get().cache, AudioCacheService.findCache(NAME));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, OLD));
    }

    @Test
    public void startSyncsKeptFilesWithTheDisk() throws Exception {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final String live = "http://localhost:8765/live";
        final AudioCacheMap map = new AudioCacheMap(4, null);
        // Both entries are downloaded under generated names and only URL is kept forever, but only
        // live's file exists on disk.
        for (final String key : new String[]{URL, live}) {
            map.setFileName(key, map.generateFileName(key));
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        map.setKeepForever(URL, true);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getFilePath(live)).createNewFile());
        AudioCacheService.registerCache(NAME, map);
        host.launch();
        // the kept file is gone, the other is on disk
        host.await(() -> !map.getItem(URL).keepForever && map.getItem(live).keepForever);
    }

    /**
     * Sends a cache-service intent with the action prefix and a FROM_URI extra; Host delivers it
     * on the next settle.
     */
    private void send(final String action, final String uri) {
        host.app.startService(new Intent("com.obvadex.petterapps.music.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }
}
