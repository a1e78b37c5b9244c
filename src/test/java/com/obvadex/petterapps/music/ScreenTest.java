/*
 * Robolectric tests of the music screen, launched offline through Host. They cover the toolbar
 * title and white control tints, the four bundled rows, menu checks restored from saved
 * preferences, and long-press menus that change with the row and with the current track. They also
 * cover state kept across recreation, sharing, scrolling to the current track, and TimeFormatter.
 * setUp makes a new Host for each test, and launch() goes through open(), which clears the active
 * network before the activity starts. The static helpers lay out the list 1080 pixels wide before
 * reading rows, because the RecyclerView attaches row views only during layout.
 */
package com.obvadex.petterapps.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    /**
     * Kept so the rotation test can recreate the activity; after recreate, activity has to be read
     * from it again.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * Launches the screen offline, so the list is built at once.
     */
    static ActivityController<? extends Activity> open(final Host host) throws Exception {
        // A null active network makes ConnectivityManager report the device as offline; this has
        // to happen before host.launch(), while the screen starts.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return host.launch();
    }

    /**
     * The laid-out row at position i.
     */
    static View row(final Activity activity, final int i) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out on every call creates the row views; getChildAt counts attached
        // children, so index i is adapter position i only while the list is scrolled to its top.
        layOut(list, 1920);
        return list.getChildAt(i);
    }

    private static void layOut(final View list, final int height) {
        // Exact specs force a box of 1080 by height pixels whatever the layout params ask; a
        // height of one row, as in the share test, leaves room for just one fully visible row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    /**
     * Whether row i shows as the current track.
     */
    static boolean bold(final Activity activity, final int i) {
        final Typeface typeface = ((TextView) row(activity, i).findViewById(R.id.item_name)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    static String text(final View parent, final int id) {
        // getText gives a CharSequence, so String.valueOf turns it into a plain String that
        // assertEquals can compare with a literal.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    static void idle(final Host host, final long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every task due by
        // then, so delayed work runs as if that much time had passed; host.settle() follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    private void launch() throws Exception {
        controller = open(host);
        activity = controller.get();
    }

    private String text(final int id) {
        // Searches from the content view, so only the screen's own layout is looked at.
        return text(activity.findViewById(android.R.id.content), id);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static int tint(final View view) {
        // Assumes the tint was applied as a PorterDuffColorFilter; a view with no filter makes
        // getColor throw a NullPointerException, failing with an error instead of an assertion.
        return ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor();
    }

    @Test
    public void opensWithTitleTintedControlsShippedRowsAndZeroTimes() throws Exception {
        launch();
        assertEquals("Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // 0xFFFFFFFF is opaque white as an ARGB int; the shuffle indicator is expected in another
        // colour on a fresh launch with no saved modes.
        final int white = 0xFFFFFFFF;
        assertEquals(white, tint(activity.findViewById(R.id.play)));
        assertEquals(white, tint(activity.findViewById(R.id.next)));
        assertEquals(white, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertNotEquals(white, tint(activity.findViewById(R.id.indicator_shuffle)));
        final String[] titles = activity.getResources().getStringArray(R.array.Audio618000_track_titles);
        // Four rows are expected, and the loop checks each title of the Audio618000_track_titles
        // array against the row at the same position.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.item_name));
        }
        assertEquals("A bundled tone of two seconds.", text(row(activity, 1), R.id.item_description));
        // With no track chosen yet, the controls show No track and 0:00 for both times, with play
        // shown and pause gone.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void optionsMenuChecksTheSavedModes() throws Exception {
        // The preferences file is named after the activity class, mode 0 is MODE_PRIVATE, and
        // commit writes synchronously, so the saved modes exist before launch reads them.
        host.app.getSharedPreferences("com.obvadex.petterapps.music.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        launch();
        final Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.share) != null && menu.findItem(R.id.stop) != null
                && menu.findItem(R.id.goto_current_track) != null);
        // offline there is nothing to refresh
        assertEquals(null, menu.findItem(R.id.refresh));
        // The saved strings also reach the player as the matching Playlist enum constants.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.get().getRepeatMode());
    }

    private List<String> longPress(final int i) {
        // performLongClick returns true only when a listener handled the press, so a row without
        // one fails here; the returned list starts with the dialog title, followed by each item.
        assertTrue(row(activity, i).performLongClick());
        host.settle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final List<String> entries = new ArrayList<>();
        entries.add(String.valueOf(shadowOf(dialog).getTitle()));
        for (int j = 0; j < shadowOf(dialog).getAdapter().getCount(); j++) {
            entries.add(shadowOf(dialog).getAdapter().getItem(j).toString());
        }
        return entries;
    }

    @Test
    public void longPressOpensTheRowsContextMenu() throws Exception {
        launch();
        // Entries depend on the row: row 2 also offers the download entries, and the live row 3
        // offers only Play.
        assertEquals(Arrays.asList("Downloadable Tone", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download and play", "Download", "Play", "Reset position"), longPress(2));
        assertEquals(Arrays.asList("Live Stream", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play"), longPress(3));
        row(activity, 1).performClick();
        host.settle();
        // Once row 1 is clicked and current, its menu offers Pause and Stop instead of Play;
        // clickOnItem indexes items without the title, so 5 is Pause, after Track info, the three
        // Set as entries and Share.
        assertEquals(Arrays.asList("Second Tone", "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Pause", "Stop", "Reset position"), longPress(1));
        // choosing Pause goes through the menu to the player
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        host.settle();
        assertTrue(host.player.get().isPaused());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndPausedDisplay() throws Exception {
        launch();
        row(activity, 1).performClick();
        host.settle();
        // Idling 1000 ms after starting row 1 moves playback to one second, which the recreated
        // screen must show as 0:01 of the 0:02 track.
        idle(host, 1000);
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // recreate destroys this activity and builds a new one, so the field is fetched again from
        // controller below; the old activity would still hold the destroyed views.
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(bold(activity, 1));
        // While paused, the current time is hidden after another 500 ms of idling; play then
        // resumes the player and swaps in the pause button.
        idle(host, 500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.player.get().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsTheTrackAndGoToCurrentTrackScrollsToIt() throws Exception {
        launch();
        // With no track selected, the action is still handled and only shows a toast.
        assertTrue(menu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(activity, 1).performClick();
        host.settle();
        assertTrue(menu().performIdentifierAction(R.id.share, 0));
        // The send intent is started directly, not wrapped in a chooser, so its own action and
        // type are read here.
        final Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Second Tone"));
        // a list one row high shows the first row until the current one is asked for
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A list exactly one row high can fully show only one row; the second layOut after the
        // menu action applies the requested scroll, turning the first fully visible position from
        // 0 into 1.
        final int height = row(activity, 0).getHeight();
        layOut(list, height);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(menu().performIdentifierAction(R.id.goto_current_track, 0));
        layOut(list, height);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void timeFormatterTruncatesToSecondsAndShowsHours() {
        // Negative input gives 0:00; 59999 ms truncates to 59 s rather than rounding up; 605000 ms
        // is 10 minutes 5 seconds; 3723000 ms is 3723 s, which adds an hour field as 1:02:03.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
