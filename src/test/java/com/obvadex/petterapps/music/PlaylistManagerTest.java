/*
 * Starts the screen in several states and records every local broadcast the playlist manager
 * sends, so tests can assert the exact sequence of its jobs: expanding a new list, loading a saved
 * file, saving, and failing. Each broadcast becomes one "NAME/STATUS" string in events. SAVED is
 * the string for a save, which carries no status. Tests wait with host.await for a given event
 * before checking rows, the stored status or the file. The stored status is read through
 * readStatus, and the saved list is Audio618000_playlist.json in the app's files directory.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's jobs as the screen starts them (online unless said otherwise); the events
 * are the manager's broadcasts as "NAME/STATUS".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix shared by the manager's broadcasts and its action intents; the receiver strips
     * it plus "broadcast." to get the bare name.
     */
    private static final String PREFIX = "com.obvadex.petterapps.music.Audio618000.PlaylistManager.";
    /**
     * A save event: PLAYLIST_SAVED with no status extra, so the receiver appends an empty status.
     */
    private static final String SAVED = "PLAYLIST_SAVED/";
    private final List<String> events = new ArrayList<>();
    private Host host;
    private File file;

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared here and each test starts with none,
        // whatever an earlier test left.
        Audio618000_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        file = new File(host.app.getFilesDir(), "Audio618000_playlist.json");
        final IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names under the prefix with one receiver, so events keeps
        // their order across names.
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String name = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
                final String status = intent.getStringExtra(Audio618000_PlaylistManager.EXTRA_STATUS);
                // LOADED carries no status: the manager's status at that moment is recorded
                events.add(name + "/" + (status != null ? status : name.equals("PLAYLIST_LOADED") ? status().name() : ""));
            }
        }, filter);
    }

    @Test
    public void offlineStartBuildsListDirectly() throws Exception {
        // No active network: the screen builds the list itself, with no refresh item, no
        // broadcasts, status UNKNOWN and no file written.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Activity screen = host.launch().get();
        assertEquals(4, rows(screen));
        assertNull(menu(screen).findItem(R.id.refresh));
        assertEquals(LoadStatus.UNKNOWN, status());
        assertTrue(events.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void firstStartExpandsShowsAndSavesList() throws Exception {
        final Activity screen = firstStart().get();
        // A first start finds no file (NOT_FOUND), expands the list, and then saves it, leaving
        // the status at SAVED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED/", SAVED), events);
        assertEquals(4, rows(screen));
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(file.exists());
    }

    @Test
    public void laterStartLoadsSavedFile() throws Exception {
        firstStart().pause().stop().destroy();
        // Waits for two saves: the one from the first start and one more after the screen is
        // closed. Clearing events afterwards leaves only the second launch's events.
        host.await(() -> Collections.frequency(events, SAVED) == 2);
        events.clear();
        final Activity screen = host.launch().get();
        host.await(() -> events.contains(SAVED));
        // the screen writes a loaded list back at once
        assertEquals(Arrays.asList("PLAYLIST_LOADED/FRESH", SAVED), events);
        assertEquals(4, rows(screen));
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgainOnReturn() throws Exception {
        final ActivityController<? extends Activity> screen = firstStart();
        screen.pause().stop();
        host.await(() -> Collections.frequency(events, SAVED) == 2);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates savedAt by 25 hours (90,000,000 ms), which the manager reports as STALE on the
        // next start.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        events.clear();
        // Brings the same screen back, so the manager's reply to the changed file is recorded.
        screen.restart().resume();
        host.await(() -> events.contains(SAVED));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_EXPANDED/", SAVED), events);
        assertEquals(4, rows(screen.get()));
        // an unreadable file is rebuilt the same way
        screen.pause().stop();
        host.await(() -> Collections.frequency(events, SAVED) == 2);
        // Contents that are not JSON end as ERROR_LOADING, and the list is rebuilt by expanding.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        events.clear();
        screen.restart().resume();
        host.await(() -> events.contains(SAVED));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING", "PLAYLIST_EXPANDED/", SAVED), events);
    }

    @Test
    public void refreshReExpandsWithProgress() throws Exception {
        final Activity screen = firstStart().get();
        events.clear();
        final MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view is expanded while the job runs and is collapsed once the
        // save event has arrived.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> events.contains(SAVED));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED/", SAVED), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(screen));
    }

    @Test
    public void cancelledOrNamelessJobsEndInError() throws Exception {
        final Activity screen = firstStart().get();
        events.clear();
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // The refresh's expand job is taken from the started services and run in its own instance
        // with a CANCEL, ending as CANCELLED_EXPANDING; a load job for the saved file ends as
        // CANCELLED_LOADING.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, cancelDuring(shadowOf(host.app).getNextStartedService()));
        assertEquals(LoadStatus.CANCELLED_LOADING,
                cancelDuring(Audio618000_PlaylistManager.createLoadIntent(host.app, file.getName())));
        // A LOAD action with no file name fails with ERROR_LOADING; the wait for three events
        // covers the two cancelled jobs' errors and this one.
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio618000_PlaylistManager.class));
        host.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING", "ERROR/CANCELLED_LOADING", "ERROR/ERROR_LOADING"), events);
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    /**
     * Hands the job and then a CANCEL to one manager instance while its worker is held, runs the
     * worker and returns the status it ended in.
     */
    private LoadStatus cancelDuring(final Intent job) {
        final ServiceController<Audio618000_PlaylistManager> manager =
                Robolectric.buildService(Audio618000_PlaylistManager.class, job).create();
        // Reads the worker's Looper by field name; pausing it keeps the job queued so the CANCEL
        // command is delivered before the job runs.
        final Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.startCommand(0, 1);
        manager.withIntent(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio618000_PlaylistManager.class)).startCommand(0, 2);
        // Runs whatever the two commands queued, then lets the looper run freely again before the
        // service is destroyed.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        manager.destroy();
        host.settle();
        return status();
    }

    /**
     * Launches the screen and waits for its first save, the last event of a first start.
     */
    private ActivityController<? extends Activity> firstStart() throws Exception {
        final ActivityController<? extends Activity> screen = host.launch();
        host.await(() -> events.contains(SAVED));
        return screen;
    }

    private LoadStatus status() {
        return Audio618000_PlaylistManager.readStatus(host.app);
    }

    private static int rows(final Activity screen) {
        final RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A screen with no adapter yet counts as zero rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static Menu menu(final Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }
}
