/*
 * Exercises the Audio162288 album screen, whose playlist is grown from a feed into five rows and
 * saved as Audio162288_playlist.json in app storage. Tests cover reloading that saved file when
 * the host is down, redoing a track-info lookup after the activity is recreated, refresh status,
 * the playback controls, stream status and tags. Row 0 is an asset, row 1 a remote track, row 2
 * the live stream, and rows 3 and 4 the episodes. The row helper returns a row's AudioItem
 * straight from the adapter.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio162288Test {
    private static final String BIND = "com.example.player.audio.action.START";
    private AlbumScreen<Audio162288> screen;

    @Before
    public void setUp() throws Exception {
        screen = new AlbumScreen<>(Audio162288.class, BIND);
    }

    private AudioItem row(int position) {
        return ((AudioListAdapter) screen.list().getAdapter()).getItem(position);
    }

    @Test
    public void expandsTheFeedThenLoadsTheSavedPlaylistOnReturn() throws Exception {
        // The three tracks of rows 0 to 2 plus the two expanded episodes give five rows.
        assertEquals(5, screen.list().getAdapter().getItemCount());
        assertEquals("Live stream 162288", row(2).title);
        assertEquals("Episode 2", row(4).title);
        // Expanding the feed must also have written the playlist file.
        assertTrue(screen.app.getFileStreamPath("Audio162288_playlist.json").exists());

        // The first screen is torn down before the host goes down, so the second screen can only
        // read what was saved.
        screen.controller.pause().stop().destroy();
        // With the host down only the saved file can give the episodes.
        AlbumScreen.withTheHostDown(() -> {
            AlbumScreen<Audio162288> back = new AlbumScreen<>(Audio162288.class, BIND);
            assertEquals(5, back.list().getAdapter().getItemCount());
            assertEquals("Episode 2", ((AudioListAdapter) back.list().getAdapter()).getItem(4).title);
        });
    }

    @Test
    public void turningWhileAnAssetIsLookedUpLooksItUpAgain() throws Exception {
        // Item 6 on the asset row starts a track-info lookup, and the activity is recreated
        // straight after.
        screen.chooseFromRowMenu(0, 6);
        Audio162288 turned = screen.controller.recreate().get();
        // Robolectric keeps no managed dialogs, so the progress dialog is restored as the system
        // would: before the playlist's load has run.
        turned.showDialog(3);
        screen.settle();
        // Dialog 2 holds the track info. Its title must come from the lookup run again after the
        // activity was rebuilt.
        TextView title = (TextView) shadowOf(turned).getDialogById(2).findViewById(R.id.title_text);
        assertEquals("Asset track 162288", title.getText().toString());
    }

    @Test
    public void refreshSpinsUntilTheListArrivesAndAStoppedHostStopsIt() throws Exception {
        screen.refreshes();
        // A refresh that reaches the host must end with the playlist saved.
        assertEquals(PlaylistStatus.SAVED, Audio162288_PlaylistManager.readStatus(screen.activity));

        screen.refreshesWithTheHostDown();
        // A refresh with the host down must leave ERROR_EXPANDING recorded instead.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio162288_PlaylistManager.readStatus(screen.activity));
    }

    @Test
    public void playbackControlsShareGoToAndUp() throws Exception {
        // Starts the shared control checks from row 3, so the two episode titles are the ones
        // passed.
        screen.drivesTheControls(3, "Episode 1", "Episode 2");
    }

    @Test
    public void streamStatusAndABadStreamIsRemembered() throws Exception {
        AlbumScreen<Audio162288> stream = AlbumScreen.askedForInfo(Audio162288.class, BIND, 2);
        // The live stream's status text must report its bitrate.
        assertTrue(stream.infoText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        AlbumScreen<Audio162288> bad = AlbumScreen.askedForInfoWithTheHostDown(Audio162288.class, BIND, 2);
        // With the host down the status text stays empty, and the stream's uri is kept in
        // lastBad7Html.
        assertEquals("", bad.infoText(R.id.shoutcast_text));
        assertEquals(row(2).uri, bad.activity.lastBad7Html);
    }

    @Test
    public void tagsAnUnopenableAssetAndNoItem() throws Exception {
        String remote = "http://127.0.0.1:8765/audio/Audio162288/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // The artist tag set for the remote uri must reach the dialog's artist field.
        assertEquals("Artist", AlbumScreen.askedForInfo(Audio162288.class, BIND, 1).infoText(R.id.artist_text));

        AlbumScreen<Audio162288> missing = new AlbumScreen<>(Audio162288.class, BIND);
        ((AudioListAdapter) missing.list().getAdapter()).getItem(0).uri = "Audio162288/missing.mp3";
        missing.pickFromRowMenu(0, 6);
        assertEquals("Asset track 162288", missing.infoText(R.id.title_text));

        // Asking for track info with no item chosen must be refused.
        screen.refusesTrackInfoWithNoItem();
    }
}
