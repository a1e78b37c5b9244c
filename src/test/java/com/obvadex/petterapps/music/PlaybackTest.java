/*
 * Drives playback through the real screen and its AudioService under Robolectric: each test taps
 * rows or buttons, lets the host settle or advances time, and then checks the service's state
 * alongside the views' text and visibility. Tracks are used by row: 0 is "First Tone", 1 is
 * "Second Tone" (two seconds long), 2 is "Downloadable Tone", opened from a local HTTP address,
 * and 3 is the last row. setUp opens the screen and then takes the service from host.player, so
 * every test works on one activity and that service.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Activity activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = ScreenTest.open(host).get();
        service = host.player.get();
    }

    /**
     * Clicks the given list row and then settles the host, so any assertion right after sees the
     * settled state; click does the same for a view id.
     */
    private void tap(final int row) {
        ScreenTest.row(activity, row).performClick();
        host.settle();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Advances time by the given milliseconds through ScreenTest; this is how positions, blinking
     * and track ends are reached.
     */
    private void idle(final long millis) {
        ScreenTest.idle(host, millis);
    }

    private String text(final int id) {
        return ScreenTest.text(activity.findViewById(android.R.id.content), id);
    }

    private int visibility(final int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * An index into the playlist's items, not into a shuffled order, as the shuffle case below
     * shows.
     */
    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapPlaysTheRowShowingTitleTotalAndMovingPosition() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // The playing row is shown in bold.
        assertTrue(ScreenTest.bold(activity, 1));
    }

    @Test
    public void playPausesAndResumesWithTheTimeBlinkingWhilePaused() {
        // with no current track, play starts the first one
        click(R.id.play);
        assertEquals("First Tone", text(R.id.track_title));
        idle(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The position at pause; it must be unchanged after three seconds of blinking.
        final int position = service.getPosition();
        // Each 1000 ms cycle is visible for the first 500 ms and hidden for the next 500, so three
        // cycles cover three seconds.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
            idle(500);
            assertEquals(View.INVISIBLE, visibility(R.id.time_current));
            idle(500);
        }
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // After resuming, the time is shown and stays shown 500 ms later, when a paused blink
        // would have hidden it.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service.getPosition() > position);
    }

    @Test
    public void nextAndPreviousMoveTheCursorWhenStoppedAndPlayWhilePlaying() {
        // From no current track, the first next selects row 0 and the second row 1; while stopped,
        // the cursor moves without playing.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, current());
        click(R.id.prev);
        assertEquals(0, current());
        assertTrue(service.isStopped());
        assertTrue(ScreenTest.bold(activity, 0));

        // Once playing, next and previous start the track they move to: 1 to 2, then 2 to 1 to 0.
        tap(1);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(2, current());
        assertEquals("Downloadable Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", service.getNowPlayingText());
        assertEquals("First Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(1);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds: 2000 for the two-second track.
        assertEquals(2000, seekBar.getMax());
        // Calls the listener as a user drag would (fromUser true) at 1500 ms; 1500 ms shows as
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        // the rest of the track plays from there: it ends within 600 ms
        idle(600);
        // With repeat off and sequential order, the end moves the current index from 1 to 2.
        assertEquals(2, current());
    }

    @Test
    public void anEndedTrackGoesOnAsTheRepeatAndShuffleModesSay() {
        // idle(2100) is just past a two-second track; with repeat off, the end of row 0 starts row
        // 1.
        tap(0);
        idle(2100);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        assertEquals("Second Tone", text(R.id.track_title));
        // Row 3 is the last row; its end with repeat off stops playback and resets the time to
        // 0:00.
        tap(3);
        idle(2100);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));

        // The first repeat click sets ONE_TRACK (see the toast order below), so row 1 plays again
        // after it ends.
        click(R.id.indicator_repeat);
        tap(1);
        idle(2100);
        assertEquals(1, current());
        assertTrue(service.isPlaying());

        // The second click sets ALL_TRACKS, so the end of the last row wraps to row 0.
        click(R.id.indicator_repeat);
        tap(3);
        idle(2100);
        assertEquals(0, current());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        // a known shuffle order: the list reversed
        final Playlist playlist = service.getPlaylist();
        playlist.shuffledItems = new ArrayList<>(playlist.items);
        Collections.reverse(playlist.shuffledItems);
        // The order is now 3, 2, 1, 0: row 0 is last in it, so with ALL_TRACKS still on, its end
        // wraps to row 3, and row 3 then goes on to row 2.
        tap(0);
        idle(2100);
        assertEquals(3, current());
        idle(2100);
        assertEquals(2, current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopFromTheMenuStopsAndShowsZero() {
        tap(1);
        idle(1000);
        // performIdentifierAction returns true only when the stop item was found and performed.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0));
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Stopping resets the seek bar to 0 as well as the time text.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void anItemThatFailsToOpenShowsTheErrorMessage() {
        // ShadowMediaPlayer throws the IOException when that data source is set, so opening row 2
        // fails and the service stays stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/track.wav"), new IOException());
        tap(2);
        assertTrue(service.isStopped());
        // The error replaces the title with a message naming the track.
        assertEquals("Unable to play Downloadable Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatButtonsReachTheServiceWithToasts() {
        // Turning shuffle on fills shuffledItems with all four items.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(4, service.getPlaylist().shuffledItems.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Each repeat click goes OFF to ONE_TRACK to ALL_TRACKS to OFF and stores the enum's name
        // under REPEAT_MODE in the activity's shared preferences; the arrays hold the expected
        // toast and mode for each click.
        final String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), host.app.getSharedPreferences("com.obvadex.petterapps.music.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
        // the options menu's items set them too
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        // Both menu actions produce the same service state that the indicator buttons set.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }
}
