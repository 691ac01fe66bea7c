/*
 * Drives SoundboardService by calling onStartCommand directly and then advancing the main looper,
 * so work the service posts gets to run. setUp gives every source a one-second length through
 * AudioServiceTest's helper and builds the service with create() only. The single test walks one
 * service instance through a second PLAY, pause and resume, skip, stop and a URL intent. It then
 * reads the player-type extra of the last broadcast.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each intent action is this prefix followed by a command name such as PLAY or SKIP.
     */
    private static final String ACTION = "com.example.albums.soundboard.action.";
    private SoundboardService service;

    @Before
    public void setUp() {
        AudioServiceTest.everySourceIsASecondLong();
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 are reused for every command.
        service.onStartCommand(intent, 0, 1);
        // Runs only the main-looper tasks due within the next 50 ms, enough for the service to
        // react before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void playStartsAPlayingTrackAgainAndActionsReachTheBase() {
        service.setPlaylist(AudioServiceTest.threeTracks());
        send(new Intent(ACTION + "PLAY"));
        // Moving the player to 400 ms makes a restart visible: after the second PLAY the position
        // must fall below 400 rather than continue from it.
        shadowOf(service.player).setCurrentPosition(400);
        send(new Intent(ACTION + "PLAY"));
        assertTrue(service.getCurrentPosition() < 400);
        // "One" is the first of the three tracks; SKIP later moves to "Two".
        assertEquals("One", service.getNowPlayingText());

        send(new Intent(ACTION + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        send(new Intent(ACTION + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        send(new Intent(ACTION + "SKIP"));
        assertEquals("Two", service.getNowPlayingText());
        send(new Intent(ACTION + "STOP"));
        assertTrue(service.isStopped());

        // The URL travels as the intent's data; with no title, the now-playing text is the URL
        // itself.
        send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1:8765/audio/A/bell.mp3")));
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1:8765/audio/A/bell.mp3", service.getNowPlayingText());
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Reads the newest broadcast the application saw; the default -1 would show up if the
        // extra were missing.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra(AudioServiceTest.MP + "extra.PLAYER_TYPE", -1));
    }
}
