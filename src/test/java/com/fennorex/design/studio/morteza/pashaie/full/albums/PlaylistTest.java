/*
 * Builds a three-track playlist with one asset, one remote file and one live stream. It checks the
 * playlist's navigation, repeat and shuffle rules, its comparisons with a playlist built from the
 * same data, and which resource arrays count as expandable.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track is given by parallel arrays of file, title, description and type, matched by
        // index.
        playlist = new Playlist.PlaylistExpander("id", "title").expand(
                new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        // From the last track, index 2: a completed track with repeat off stops and returns false,
        // repeat one stays on 2, and repeat all wraps to 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // A manual skip from the last track wraps to 0 even with repeat off.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartGoesToTheLastTrack() {
        playlist.setCurrentIndex(0);
        // Going back from index 0 wraps to the last index, 2.
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Repeated shuffles must keep the very same current item object and leave the mode setting
        // at SEQUENTIAL.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.playlistMode);
    }

    @Test
    public void orderAndIdentityComparisons() {
        // The copy has the same id and tracks but a different title: it counts as the same
        // playlist in the same order, but not as identical.
        Playlist copy = new Playlist.PlaylistExpander("id", "other").expand(
                new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();
        assertTrue(playlist.isSamePlaylist(copy));
        assertTrue(playlist.hasSameOrder(copy));
        assertFalse(playlist.isIdenticalTo(copy));
        // Lookup by URI finds the copy's second track, while lookup by item fails for an equal
        // item from the other playlist, and two empty items never match each other.
        assertEquals(1, copy.indexOfUri("http://h/b.mp3"));
        assertEquals(-1, copy.indexOf(playlist.getItem(1)));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void onlyAnArrayWithAFeedIsExpandable() {
        // The track-types array passes as the types argument, while the titles array in that place
        // fails.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio162288_track_types,
                R.array.Audio162288_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio162288_track_titles,
                R.array.Audio162288_track_files));
    }
}
