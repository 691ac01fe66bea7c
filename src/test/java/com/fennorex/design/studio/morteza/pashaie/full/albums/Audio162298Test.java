/*
 * Checks the Audio162298 album screen. Its feed expands to five rows and is reloaded from the
 * saved playlist when the screen returns with the host down. The tests also cover refresh status,
 * the controls started from row 1, stream status and a year tag. The row helper takes the screen
 * to read from, so it serves the second screens built inside the tests as well as the shared one.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio162298Test {
    private static final String BIND = "com.example.audioapp.full.albums.audio.action.START";
    private AlbumScreen<Audio162298> screen;

    @Before
    public void setUp() throws Exception {
        screen = new AlbumScreen<>(Audio162298.class, BIND);
    }

    private static AudioItem row(AlbumScreen<Audio162298> on, int position) {
        return ((AudioListAdapter) on.list().getAdapter()).getItem(position);
    }

    @Test
    public void expandsTheFeedThenLoadsTheSavedPlaylistOnReturn() throws Exception {
        assertEquals(5, screen.list().getAdapter().getItemCount());
        // The expanded feed puts Episode 1 at row 3 and Episode 2 at row 4.
        assertEquals("Episode 1", row(screen, 3).title);

        // The first screen is torn down before the host goes down, so the second screen can only
        // fill its five rows from the saved playlist.
        screen.controller.pause().stop().destroy();
        AlbumScreen.withTheHostDown(() -> {
            AlbumScreen<Audio162298> back = new AlbumScreen<>(Audio162298.class, BIND);
            assertEquals(5, back.list().getAdapter().getItemCount());
            assertEquals("Episode 2", row(back, 4).title);
        });
    }

    @Test
    public void refreshSpinsUntilTheListArrivesAndAStoppedHostStopsIt() throws Exception {
        // A refresh that reaches the host is run first, so the failing one below follows a good
        // one.
        screen.refreshes();

        screen.refreshesWithTheHostDown();
        // With the host down the refresh must leave ERROR_EXPANDING, read here through getStatus.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio162298_PlaylistManager.getStatus(screen.activity));
    }

    @Test
    public void playbackControlsShareGoToAndUp() throws Exception {
        // Starts from row 1, so the remote track and the live stream are the titles passed.
        screen.drivesTheControls(1, "Remote track 162298", "Live stream 162298");
    }

    @Test
    public void streamStatusAndABadStreamIsRemembered() throws Exception {
        // The stream at row 2 must report its maximum listener count.
        assertTrue(AlbumScreen.askedForInfo(Audio162298.class, BIND, 2).infoText(R.id.shoutcast_text).contains("Maximum listeners: 100"));

        AlbumScreen<Audio162298> bad = AlbumScreen.askedForInfoWithTheHostDown(Audio162298.class, BIND, 2);
        // A stream lookup with the host down records the stream uri in lastBad7Html.
        assertEquals("http://127.0.0.1:8765/live/Audio162298", bad.activity.lastBad7Html);
    }

    @Test
    public void tagsAnUnopenableAssetAndNoItem() throws Exception {
        String episode = "http://127.0.0.1:8765/audio/Audio162298/episode1.mp3";
        // The year tag is set on episode one's uri, which is row 3, and must reach year_text.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        assertEquals("2026", AlbumScreen.askedForInfo(Audio162298.class, BIND, 3).infoText(R.id.year_text));

        AlbumScreen<Audio162298> missing = new AlbumScreen<>(Audio162298.class, BIND);
        // Row 0 is pointed at an asset that doesn't exist. Track info must still show the playlist
        // title.
        row(missing, 0).uri = "Audio162298/missing.mp3";
        missing.pickFromRowMenu(0, 6);
        assertEquals("Asset track 162298", missing.infoText(R.id.title_text));

        screen.refusesTrackInfoWithNoItem();
    }
}
