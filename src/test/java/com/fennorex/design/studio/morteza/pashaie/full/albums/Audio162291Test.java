/*
 * Checks the Audio162291 album screen: its three rows and working controls, the stream's status
 * text, how a failed stream lookup is recorded, and tags shown for a remote track and for a
 * missing asset.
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
public class Audio162291Test {
    private static final String BIND = AudioServiceTest.MP + "audio.action.START";
    private AlbumScreen<Audio162291> screen;

    @Before
    public void setUp() throws Exception {
        screen = new AlbumScreen<>(Audio162291.class, BIND);
    }

    @Test
    public void opensWithItsTracksAndTheControlsWork() throws Exception {
        assertEquals(3, screen.list().getAdapter().getItemCount());
        screen.drivesTheControls(0, "Asset track 162291", "Remote track 162291");
    }

    @Test
    public void streamStatusAndABadStreamIsRemembered() throws Exception {
        // The stream at row 2 must report its peak listener count.
        assertTrue(AlbumScreen.askedForInfo(Audio162291.class, BIND, 2).infoText(R.id.shoutcast_text).contains("Peak listeners: 40"));

        AlbumScreen<Audio162291> bad = AlbumScreen.askedForInfoWithTheHostDown(Audio162291.class, BIND, 2);
        // With the host down this screen records the stream uri in mLastBad7Html and still shows
        // the stream's title.
        assertEquals("http://127.0.0.1:8765/live/Audio162291", bad.activity.mLastBad7Html);
        assertEquals("Live stream 162291", bad.infoText(R.id.title_text));
    }

    @Test
    public void tagsAnUnopenableAssetAndNoItem() throws Exception {
        String remote = "http://127.0.0.1:8765/audio/Audio162291/remote.mp3";
        // An album tag set for the remote uri must reach album_text.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        assertEquals("Album", AlbumScreen.askedForInfo(Audio162291.class, BIND, 1).infoText(R.id.album_text));

        AlbumScreen<Audio162291> missing = new AlbumScreen<>(Audio162291.class, BIND);
        ((AudioListAdapter) missing.list().getAdapter()).getItem(0).uri = "Audio162291/missing.mp3";
        missing.pickFromRowMenu(0, 6);
        assertEquals("Asset track 162291", missing.infoText(R.id.title_text));

        // Asking for track info with no item chosen must be refused here as on the other screens.
        screen.refusesTrackInfoWithNoItem();
    }
}
