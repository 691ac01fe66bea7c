package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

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
        assertEquals("Episode 1", row(screen, 3).title);

        screen.controller.pause().stop().destroy();
        MediaHost.stop();
        try {
            AlbumScreen<Audio162298> back = new AlbumScreen<>(Audio162298.class, BIND);
            assertEquals(5, back.list().getAdapter().getItemCount());
            assertEquals("Episode 2", row(back, 4).title);
        } finally {
            MediaHost.start();
        }
    }

    @Test
    public void refreshSpinsUntilTheListArrivesAndAStoppedHostStopsIt() throws Exception {
        screen.activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        assertTrue(screen.spinning());
        screen.settle();
        assertFalse(screen.spinning());

        MediaHost.stop();
        try {
            screen.menu(R.id.refresh);
        } finally {
            MediaHost.start();
        }
        assertFalse(screen.spinning());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio162298_PlaylistManager.getStatus(screen.activity));
    }

    @Test
    public void playbackControlsShareGoToAndUp() throws Exception {
        screen.tapRow(1);
        assertEquals("Remote track 162298", screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        screen.click(R.id.play);
        screen.click(R.id.next);
        assertEquals("Live stream 162298", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Remote track 162298", screen.text(R.id.track_title));
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screen.audio.getPlaylistMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.getRepeatMode());
        screen.dragSeekBarTo(500);
        assertTrue(screen.audio.getCurrentPosition() >= 500);
        screen.menu(R.id.share);
        assertTrue(screen.shared().startsWith("Listening to Remote track 162298"));
        screen.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.menu(R.id.stop);
        assertTrue(screen.audio.isStopped());
        screen.menu(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    private AlbumScreen<Audio162298> infoFor(int position) throws Exception {
        AlbumScreen<Audio162298> fresh = new AlbumScreen<>(Audio162298.class, BIND);
        fresh.pickFromRowMenu(position, 6);
        return fresh;
    }

    @Test
    public void streamStatusAndABadStreamIsRemembered() throws Exception {
        assertTrue(infoFor(2).infoText(R.id.shoutcast_text).contains("Maximum listeners: 100"));

        AlbumScreen<Audio162298> bad = new AlbumScreen<>(Audio162298.class, BIND);
        MediaHost.stop();
        try {
            bad.pickFromRowMenu(2, 6);
        } finally {
            MediaHost.start();
        }
        assertEquals("http://127.0.0.1:8765/live/Audio162298", bad.activity.lastHtml);
    }

    @Test
    public void tagsAnUnopenableAssetAndNoItem() throws Exception {
        String episode = "http://127.0.0.1:8765/audio/Audio162298/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        assertEquals("2026", infoFor(3).infoText(R.id.year_text));

        AlbumScreen<Audio162298> missing = new AlbumScreen<>(Audio162298.class, BIND);
        row(missing, 0).uri = "Audio162298/missing.mp3";
        missing.pickFromRowMenu(0, 6);
        assertEquals("Asset track 162298", missing.infoText(R.id.title_text));

        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
