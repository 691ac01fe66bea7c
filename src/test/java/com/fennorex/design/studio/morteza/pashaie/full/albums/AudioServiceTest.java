/*
 * Tests AudioService directly rather than through a screen. Each test binds the service the way
 * the screens do, gives it a three-track remote playlist and sends it start commands. It then
 * reads the state, text, position and error broadcasts the service sent, along with its getters.
 * MP is the action and extra prefix, shared with the album screen tests. Robolectric's MediaPlayer
 * is told each source lasts one second and prepares after a short delay. Each send therefore idles
 * the main looper for 50 ms, letting preparation finish before any assertion runs.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String MP = "com.example.musicplayer.full.albums.";
    private Application app;
    private AudioService service;
    private Playlist playlist;

    /**
     * Tells Robolectric's MediaPlayer that every source is a one-second track.
     */
    static void everySourceIsASecondLong() {
        // Each MediaInfo gives 1000 ms of duration and a 10 ms preparation delay, which the 50 ms
        // idles below outlast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    }

    static Playlist threeTracks() {
        // Builds a playlist of three REMOTE tracks, titled One, Two and Three, at indexes 0 to 2.
        return new Playlist.PlaylistExpander("test", "Test").expand(
                new String[] {"http://127.0.0.1:8765/audio/A/one.mp3", "http://127.0.0.1:8765/audio/A/two.mp3",
                        "http://127.0.0.1:8765/audio/A/three.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
    }

    @Before
    public void setUp() {
        everySourceIsASecondLong();
        app = RuntimeEnvironment.getApplication();
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Makes bindService hand back the binder of this created instance, so the connection below
        // reaches that same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                created.onBind(null));
        // Bound as the screens bind it.
        app.bindService(new Intent(MP + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef leads back to the service, which
                // the tests then call directly.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Robolectric delivers onServiceConnected through the main looper, so the looper is idled
        // before service is used.
        shadowOf(Looper.getMainLooper()).idle();
        playlist = threeTracks();
        service.setPlaylist(playlist);
        // The retry count starts from zero so the error test can assert an exact count.
        service.retryCount = 0;
    }

    private void send(String action, int trackIndex) {
        // The track index travels as an extra; -1 is passed for actions that choose no track.
        service.onStartCommand(new Intent(action).putExtra(MP + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Collects the state extra of every STATE_CHANGED broadcast, in the order the broadcasts were
     * sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((MP + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(MP + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast whose action ends in the given name, or null if none was sent.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((MP + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playingATrackBroadcastsPreparingThenPlaying() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        // The last state broadcast carries the item being played, which must match row 1.
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(MP + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(playlist.getItem(1)));
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(MP + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isTrackLoaded());
        // A REMOTE track counts as streaming.
        assertTrue(service.isStreaming());
        // 1000 is the duration given by the media info provider.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseAndResumeKeepTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        // Resuming plays the very same item object rather than choosing a track again.
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void skipAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getSkipAction(), -1);
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        // Previous from the first track wraps round to the last, Three.
        send(service.getPreviousAction(), -1);
        assertEquals("Three", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping resets the now-playing text to "No track".
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Completion is called by hand as if the player had finished. ONE_TRACK plays Three again.
        service.onCompletion(service.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS moves from the last track back to the first, One.
        service.onCompletion(service.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("One", service.getNowPlayingText());

        // Track 2 is played again so that OFF is tried at the end of the list, where playback
        // stops.
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(service.player);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        service.seekTo(500);
        // The -1 default tells a missing extra apart from the rewind's real position of 0.
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(MP + "extra.SEEK_POSITION", -1));
        send(service.getRewindAction(), -1);
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(MP + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void playerErrorsAreRetriedThenPlaybackStops() {
        send(service.getPlayAction(), 0);
        // Four errors are raised: the first three are retried and the fourth stops playback.
        for (int i = 0; i < 4; i++) {
            shadowOf(service.player).invokeErrorListener(1, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play this track", last("ERROR").getStringExtra(MP + "extra.ERROR_MESSAGE"));
        // The first preparation plus three retries gives four Preparing states.
        assertEquals(4, java.util.Collections.frequency(states(), "Preparing"));
    }

    @Test
    public void autoPlayResumesOnlyAnAutomaticPause() {
        send(service.getPlayAction(), 0);
        // pauseIfPlaying makes an automatic pause, which playIfPaused then resumes.
        service.pauseIfPlaying();
        service.playIfPaused(new Intent());
        assertTrue(service.isPlaying());
        // pause(true) makes a pause that playIfPaused must leave alone.
        service.pause(true);
        service.playIfPaused(new Intent());
        assertFalse(service.isPlaying());
    }
}
