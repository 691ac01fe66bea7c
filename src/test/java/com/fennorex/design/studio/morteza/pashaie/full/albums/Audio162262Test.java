/*
 * Drives the Audio162262 album screen through AlbumScreen under Robolectric, building a fresh
 * screen bound with the START action before each test. Each test then taps rows, clicks buttons
 * and picks menu items, and reads the list, the visible controls, toasts, shared text, the info
 * dialog and the modes held by screen.audio. Option-menu picks go through menu, which settles the
 * screen afterwards. On the row context menu, item 4 shares a track and item 6 opens its track
 * info. Row 0 is an asset track, row 1 a remote track and row 2 a live stream.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio162262Test {
    private AlbumScreen<Audio162262> screen;

    @Before
    public void setUp() throws Exception {
        screen = new AlbumScreen<>(Audio162262.class, AudioServiceTest.MP + "audio.action.START");
    }

    /**
     * Sends the id as if it were chosen from the options menu, then settles the screen before any
     * assertion reads it.
     */
    private void menu(int id) throws Exception {
        screen.activity.onOptionsItemSelected(new RoboMenuItem(id));
        screen.settle();
    }

    @Test
    public void opensWithItsTracksAndTheControlsWork() throws Exception {
        assertEquals(3, screen.list().getAdapter().getItemCount());
        // Playing row 1 must swap the play button for the pause button.
        screen.tapRow(1);
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        // The drag goes through the seek bar itself, so the current-time label is checked as it
        // stands afterwards.
        screen.dragSeekBarTo(500);
        assertEquals("0:00", screen.text(R.id.time_current));
        // Passes row 0 and the titles of rows 0 and 1 to the shared checks. Afterwards play must
        // show again and the activity must be finishing.
        screen.drivesTheControls(0, "Asset track 162262", "Remote track 162262");
        assertTrue(screen.shown(R.id.play));
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusKeepTheMode() throws Exception {
        screen.tapRow(0);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The indicator and the submenu change the same mode held by the service, so turning
        // shuffle off from the menu must bring back SEQUENTIAL.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screen.audio.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, screen.audio.getPlaylistMode());

        // Each click moves the repeat mode on one step: the first gives ONE_TRACK and the second
        // ALL_TRACKS.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.getRepeatMode());
        // Leaves the mode at ONE_TRACK before the screen is torn down.
        menu(R.id.repeat_mode_single);

        screen.controller.pause().stop().destroy();
        // A new screen picks up the kept mode. One click from ONE_TRACK gives ALL_TRACKS, hence
        // the toast about all songs.
        AlbumScreen<Audio162262> again = new AlbumScreen<>(Audio162262.class, AudioServiceTest.MP + "audio.action.START");
        again.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackLabel() throws Exception {
        screen.tapRow(1);
        menu(R.id.share);
        // The shared text is "Listening to", then the title, then the track's uri.
        assertEquals("Listening to Remote track 162262 http://127.0.0.1:8765/audio/Audio162262/remote.mp3", screen.shared());
        // Item 4 of row 2's context menu shares the live stream in the same form.
        screen.pickFromRowMenu(2, 4);
        assertEquals("Listening to Live stream 162262 http://127.0.0.1:8765/live/Audio162262", screen.shared());
    }

    @Test
    public void trackInfoForTheAssetTheStreamAndARemoteTrack() throws Exception {
        AlbumScreen<Audio162262> asset = AlbumScreen.askedForInfo(Audio162262.class, AudioServiceTest.MP + "audio.action.START", 0);
        assertEquals("Asset track 162262", asset.infoText(R.id.title_text));
        // The asset's description field comes from the playlist text bundled with the app.
        assertEquals("Placeholder track bundled in the app assets", asset.infoText(R.id.description_text));

        AlbumScreen<Audio162262> stream = AlbumScreen.askedForInfo(Audio162262.class, AudioServiceTest.MP + "audio.action.START", 2);
        assertTrue(stream.infoText(R.id.title_text).endsWith("Placeholder Song, Live Mix"));
        // The live stream's status text must carry both the total and the unique listener counts.
        assertTrue(stream.infoText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

        String remote = "http://127.0.0.1:8765/audio/Audio162262/remote.mp3";
        // Only an artist tag is supplied for the remote uri, so the title shown must still be the
        // playlist's title.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertEquals("Remote track 162262", AlbumScreen.askedForInfo(Audio162262.class, AudioServiceTest.MP + "audio.action.START", 1).infoText(R.id.title_text));
    }

    @Test
    public void trackInfoSurvivesARecreation() throws Exception {
        // Item 6 opens track info for the live stream. The dialog must be showing again, with the
        // stream's title, after the activity is recreated.
        screen.pickFromRowMenu(2, 6);
        screen.controller.recreate();
        screen.settle();
        android.app.Dialog restored = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertTrue(((android.widget.TextView) restored.findViewById(R.id.title_text)).getText().toString()
                .startsWith("Live stream 162262"));
    }

    @Test
    public void trackLabelForms() throws Exception {
        screen.tapRow(0);
        // Row 1's item is edited in place, so each later share reads the changed fields.
        AudioItem remote = screen.audio.getPlaylist().getItem(1);
        remote.artist = "A";
        remote.album = "B";
        remote.year = "2026";
        screen.pickFromRowMenu(1, 4);
        // With all three tags set, they go in parentheses after the title, separated by commas,
        // before the uri.
        assertEquals("Listening to Remote track 162262 (A, B, 2026) " + remote.uri, screen.shared());
        remote.artist = null;
        remote.album = null;
        screen.pickFromRowMenu(1, 4);
        // With artist and album null, only the year is left inside the parentheses.
        assertEquals("Listening to Remote track 162262 (2026) " + remote.uri, screen.shared());
        remote.title = "";
        screen.pickFromRowMenu(1, 4);
        // An empty title drops both the title and the whole tag part, even though the year is
        // still set.
        assertEquals("Listening to " + remote.uri, screen.shared());
    }

    @Test
    public void aFailedLookupClosesTheProgressAndAnInvalidRowIsRefused() throws Exception {
        String remote = "http://127.0.0.1:8765/audio/Audio162262/remote.mp3";
        // The retriever throws for the remote uri, so the lookup that item 6 opens on row 1 fails.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(remote), new IllegalArgumentException());
        screen.pickFromRowMenu(1, 6);
        // Neither dialog 2 nor dialog 3 may be left behind after the failed lookup.
        assertNull(shadowOf(screen.activity).getDialogById(2));
        assertNull(shadowOf(screen.activity).getDialogById(3));

        // A hand-built item with group 4 and id 7 stands for a selection that no track backs. It
        // must be answered with the toast, not an exception.
        RoboMenuItem invalid = new RoboMenuItem(7);
        invalid.setGroupId(4);
        screen.activity.onContextItemSelected(invalid);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
