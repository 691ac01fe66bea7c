/*
 * Soundboard player built on AudioService. onStartCommand matches each intent's action string and
 * sends it to the inherited play, pause, skip, stop, rewind, URL and conditional pause or play
 * handlers. A play request while a clip is playing first seeks the current player to zero and then
 * hands the intent to the inherited play. The track and playback callbacks are empty. onPrepared
 * marks the state Playing and shows a notification with the now-playing text. Audio focus is
 * requested only when it is not already held.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Soundboard commands handler service.
 */
public class SoundboardService extends AudioService {

    /**
     * Plays the requested sound file, rewinding the current one first if it is playing.
     *
     * @param intent Intent with requested command
     */
    @Override
    final void play(Intent intent) {
        // The seek runs only while playing and only if the player reports SEEK_TO support.
        // Otherwise the intent goes straight to the inherited play.
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerFeatures.Feature.SEEK_TO)) {
            // rewinding current file
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onDataSourceChanged(String url) {
    }

    @Override
    protected final void onTrackPrepared(String url, long duration) {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    final int getNotificationId() {
        // Fixed value returned to the base class.
        return 1;
    }

    @Override
    final int getAudioType() {
        return 2;
    }

    @Override
    final void updateFocusState() {
        // If the focus request fails, focusState is left unchanged, so the next call asks again.
        if (focusState != AudioFocus.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = AudioService.AudioFocus.Focused;
    }

    @Override
    public final String getPlayAction() {
        // The action getters return the same strings that onStartCommand matches. If either side
        // changes, the other must change with it.
        return "com.example.albums.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.albums.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.albums.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.albums.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.albums.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // Example: with now-playing text "Clip", the notification reads Clip followed by the
        // playing string in parentheses.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is an unrecognized action.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.albums.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.example.albums.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.albums.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.albums.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.albums.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.albums.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.example.albums.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.albums.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }
}
