/*
 * Tests Playlist on its own. They check how advance and previous move the current index under each
 * repeat and shuffle mode, how a list survives a save and a load through PlaylistLoader, and how
 * lists are matched by id. Each test starts from a fresh three-item list with id "id" and files a,
 * b and c, built by the list helper through PlaylistExpander.
 */
package com.obvadex.petterapps.music;

import android.app.Application;

import com.obvadex.petterapps.music.Playlist.AdvanceReason;
import com.obvadex.petterapps.music.Playlist.PlaylistLoader;
import com.obvadex.petterapps.music.Playlist.RepeatMode;
import com.obvadex.petterapps.music.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The Playlist rules the manager and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new list for each test: items a, b, c at indexes 0 to 2, with no current track yet.
     */
    private final Playlist list = list("id", "a", "b", "c");

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // With no current track, a manual advance selects index 0.
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With repeat OFF at the last index, both a completed and a manual advance return false
        // and leave the index at 2.
        assertFalse(list.advance(AdvanceReason.COMPLETED));
        assertFalse(list.advance(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK: a completed track stays on the same index and returns true, but a manual
        // advance at the end still returns false; from index 0 it moves on to 1.
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(AdvanceReason.MANUAL));
        list.setCurrentIndex(0);
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 to 0 on advance and 0 to 2 on previous.
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.OFF;
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
        list.setCurrentIndex(0);
        // OFF: previous goes from 2 to 1, but from 0 it returns false and keeps 0.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsShuffledOrder() {
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // The shuffled order is c, a, b; getCurrentIndex still reports positions in items, so c is
        // 2, a is 0 and b is 1.
        list.shuffledItems = Arrays.asList(list.getItem(2), list.getItem(0), list.getItem(1));
        list.setCurrentIndex(2);
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        // b is last in the shuffled order, so with OFF a manual advance returns false; previous
        // goes back to a.
        assertFalse(list.advance(AdvanceReason.MANUAL));
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // With ALL_TRACKS, the end of the shuffled order wraps from b to c, index 2.
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        // shuffle() makes a new order of the same three items; SEQUENTIAL ignores that order and
        // goes from 0 to 1.
        list.shuffle();
        assertEquals(3, list.shuffledItems.size());
        assertEquals(new HashSet<>(list.items), new HashSet<>(list.shuffledItems));
        list.shuffleMode = ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(0);
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void saveAndLoadKeepTheList() throws Exception {
        list.getItem(1).artist = "Artist";
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.repeatMode = RepeatMode.ONE_TRACK;
        list.shuffledItems = Arrays.asList(list.getItem(1), list.getItem(2), list.getItem(0));
        list.setCurrentIndex(2);
        list.playerState = AudioService.PlayerState.Paused;
        // Taken before saving, so the loader's loadTime must fall between this value and the
        // moment of the check.
        final long before = System.currentTimeMillis();
        new PlaylistLoader(list).save(app, "list.json");
        final PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, "list.json");
        // The loader reports not finished after a load; the Playlist constructor then builds the
        // list from it.
        assertFalse(loader.isFinished());
        assertTrue(loader.loadTime >= before && loader.loadTime <= System.currentTimeMillis());

        final Playlist loaded = new Playlist(loader, app);
        assertEquals(list.items, loaded.items);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("about b", loaded.getItem(1).description);
        assertEquals(list.shuffledItems, loaded.shuffledItems);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
        assertEquals(list.createdAt, loaded.createdAt);
        // Items, shuffled order, modes, index, player state and creation time all come back;
        // matches compares the ids.
        assertTrue(loaded.matches(list));
        // the loaded order is played: c is followed by a
        assertTrue(loaded.advance(AdvanceReason.MANUAL));
        assertEquals(0, loaded.getCurrentIndex());
    }

    @Test
    public void loadFailsOnBadOrMissingFile() throws Exception {
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        final PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, "bad.json");
        // Unreadable JSON leaves the loader in FAILED without throwing, while a missing file makes
        // load throw FileNotFoundException.
        assertEquals(PlaylistLoader.LoaderState.FAILED, loader.state);
        assertFalse(loader.isFinished());
        assertThrows(FileNotFoundException.class, () -> new PlaylistLoader().load(app, "missing.json"));
    }

    @Test
    public void matchesComparesPlaylistId() {
        // Only the playlist id counts: a list with other items but id "id" matches, the same items
        // under another id do not, and null does not.
        assertTrue(list.matches(list("id", "x")));
        assertFalse(list.matches(list("other", "a", "b", "c")));
        assertFalse(list.matches(null));
    }

    /**
     * Builds a list of ASSET items from file names. Titles are the names upper-cased and
     * descriptions are "about " plus the name, so b gives "B" and "about b".
     */
    private static Playlist list(final String id, final String... files) {
        final String[] titles = new String[files.length];
        final String[] descriptions = new String[files.length];
        final String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].toUpperCase();
            descriptions[i] = "about " + files[i];
            types[i] = AudioItem.Kind.ASSET.name();
        }
        return new Playlist.PlaylistExpander(id, "List").expand(files, titles, descriptions, types).build();
    }
}
