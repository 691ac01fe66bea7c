/*
 * Plays a Playlist through one reused MediaPlayer subclass, both started by intents and bound by
 * screens. onStartCommand maps action strings to play, pause, stop, skip, previous and rewind.
 * Every new track goes through startItem and startSource, which reset the player, set the data
 * source and prepare asynchronously, after which onPrepared moves to Playing and posts the
 * foreground notification. State changes go out as broadcasts from setPlaybackState, and
 * FocusManager pauses or resumes on focus changes. A receiver for cache broadcasts plays a
 * finished download from its file when it was marked for autoplay.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist's tracks (assets, remote files and live streams) and tells the screens of its
 * state through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { NoFocus, Focused }

    public static final class PlayerFeatures {
        public enum Feature { SEEK_TO }
    }

    /**
     * The media player; only prepared players answer supports.
     */
    static class AudioPlayer extends MediaPlayer {
        /**
         * SEEK_TO is the only feature. A stream whose getDuration is 0 or -1 gives false, and
         * seekTo then does nothing.
         */
        boolean supports(PlayerFeatures.Feature feature) {
            // Live streams report no duration and cannot seek.
            return feature == PlayerFeatures.Feature.SEEK_TO && getDuration() > 0;
        }
    }

    /**
     * Links system audio focus to the service. It writes the service's focusState, which
     * updateFocusState reads before asking again.
     */
    static class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        FocusManager(AudioService service) {
            this.service = service;
            this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            // Only a granted request counts. A delayed or failed one returns false, and the
            // service keeps NoFocus.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            service.focusState = AudioFocus.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // On gain, playIfPaused resumes only if the pause was automatic, so a pause made by
            // the user survives the focus coming back.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                service.focusState = AudioFocus.Focused;
                service.playIfPaused(new Intent());
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                service.focusState = AudioFocus.NoFocus;
                service.pauseIfPlaying();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                service.focusState = AudioFocus.NoFocus;
                // A permanent loss counts as a user pause, leaving autoPlay false, so a later gain
                // does not resume.
                service.pause(true);
            }
        }
    }

    /**
     * Prefix for every action, broadcast and extra name this service uses. Senders and receivers
     * must build the same strings.
     */
    private static final String MP = "com.example.musicplayer.full.albums.";
    /**
     * onError restarts the source while retryCount is below this value, and each restart adds one.
     * Once three restarts have been made, later errors give up.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Channel id for the foreground notification. On Android O and later a notification needs a
     * channel.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * Read by the getters and by FocusManager's decisions. It is written only in setPlaybackState.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created on the first startSource and reused through reset. It is released and set to null
     * only in onDestroy.
     */
    AudioPlayer player;
    AudioFocus focusState = AudioFocus.NoFocus;
    FocusManager focusManager;
    int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The source and downloaded file of the track in play are kept so onError can restart the same
     * input.
     */
    private String currentSource;
    private String currentFile;
    private boolean streaming;
    /**
     * True when the current pause was automatic (focus loss), which lets playIfPaused resume. stop
     * and every user pause clear it.
     */
    private boolean autoPlay;
    private String notificationText;

    /**
     * Plays a downloaded track from its file when the cache says it was fetched with AUTOPLAY.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads not flagged for autoplay, and any that arrive before a playlist is set,
            // are ignored.
            if (!intent.getBooleanExtra("com.example.albums.extra.AUTOPLAY", false) || playlist == null) {
                return;
            }
            int index = playlist.indexOfUri(intent.getStringExtra("com.example.albums.extra.FROM_URI"));
            // A uri that is not in the current playlist is ignored. Otherwise that track becomes
            // current and plays from TO_PATH, replacing whatever was playing.
            if (index != -1) {
                playlist.setCurrentIndex(index);
                startItem(playlist.getCurrentItem(), intent.getStringExtra("com.example.albums.extra.TO_PATH"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager(this);
        IntentFilter filter = new IntentFilter("com.example.albums.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.albums.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so it listens for the service's whole
        // life.
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        focusManager.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, and each action's equals(null) is false, so
        // nothing runs.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // If the process is killed, the service is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return MP + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return MP + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return MP + "audio.action.STOP";
    }

    public String getSkipAction() {
        return MP + "audio.action.SKIP";
    }

    public String getPreviousAction() {
        return MP + "audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return MP + "audio.action.REWIND";
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public int getDuration() {
        // Gives -1 unless the state is Playing or Paused, so the player is asked only once it has
        // been prepared.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            // Uses the item's title, then its uri. With no item it uses the raw source set by
            // playFromUrl, then the no-track string.
            return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        return currentSource != null ? currentSource : getString(R.string.no_track);
    }

    public void seekTo(int msec) {
        if (isTrackLoaded() && player.supports(PlayerFeatures.Feature.SEEK_TO)) {
            player.seekTo(msec);
            // The broadcast carries the requested position, not a value read back from the player.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(MP + "extra.SEEK_POSITION", msec));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Written straight to the playlist, so the setting belongs to that playlist and goes
            // away when another one is set.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * True means the current pause was automatic, so the service may resume by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A valid TRACK_INDEX wins. Otherwise an out-of-range current index falls back to 0: with
        // no extra and current index 5 in a 3-track list, track 0 plays.
        int index = intent.getIntExtra(MP + "extra.TRACK_INDEX", -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        boolean same = AudioItem.areSame(item, currentItem);
        // Resuming the same paused track starts the player without preparing again. The same item
        // still Preparing is left alone, so a second play does not restart preparation. Every
        // other case, including the same item already Playing, starts the item from scratch.
        if (playbackState == PlaybackState.Paused && same) {
            setPlaybackState(PlaybackState.Playing);
            showNotification();
        } else if (playbackState != PlaybackState.Preparing || !same) {
            startItem(item, null);
        }
    }

    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            // Records whether the pause was automatic, so playIfPaused knows whether it may
            // resume.
            autoPlay = !byUser;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused() && autoPlay) {
            // Cleared first, so one automatic pause is resumed at most once.
            autoPlay = false;
            play(intent);
        }
    }

    void stop() {
        if (player != null) {
            // reset keeps the player object for reuse. It is released only in onDestroy.
            player.reset();
        }
        currentItem = null;
        currentSource = null;
        currentFile = null;
        streaming = false;
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        focusManager.abandonFocus();
        // stopSelf ends the started state. The service is destroyed only once no client is still
        // bound.
        stopSelf();
    }

    void skip() {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        // An unchanged index is taken to mean there is no next track, and playback stops.
        if (playlist.getCurrentIndex() == before) {
            stop();
        } else {
            startItem(playlist.getCurrentItem(), null);
        }
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.moveToPrevious();
        // With no earlier track, the current one restarts from position 0 instead.
        if (playlist.getCurrentIndex() == before) {
            seekTo(0);
        } else {
            startItem(playlist.getCurrentItem(), null);
        }
    }

    void rewind() {
        seekTo(0);
    }

    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Plays a raw URL with no playlist item, so currentItem becomes null and completion
            // stops rather than advances.
            startSource(null, url, null);
        }
    }

    void setPlaybackState(PlaybackState state) {
        // Playing first asks for audio focus, then starts the player if it is not already running.
        // This needs a player, which the startSource path creates.
        if (state == PlaybackState.Playing) {
            updateFocusState();
            if (!player.isPlaying()) {
                player.start();
            }
        } else if (state == PlaybackState.Paused) {
            if (player.isPlaying()) {
                player.pause();
            }
            // Leaving the foreground removes the notification. play posts it again on resume, and
            // onPrepared posts it for a new track.
            stopForeground(true);
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // The field is written after the player call and before the broadcast, so a receiver that
        // asks the service sees the new state.
        playbackState = state;
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(MP + "extra.STATE", state.name())
                .putExtra(MP + "extra.PLAYER_TYPE", getAudioType())
                .putExtra(MP + "extra.CURRENT_ITEM", currentItem));
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void showNotification() {
        // The channel is created on every show. Creating an existing channel again does not
        // replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(true)
                .build());
    }

    int getNotificationId() {
        return 2;
    }

    int getAudioType() {
        return 0;
    }

    void updateFocusState() {
        // Asks the system only when not already focused. A refused request leaves NoFocus, and
        // playback still starts.
        if (focusState != AudioFocus.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocus.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For a track titled X the text is X followed by the playing string in parentheses. It is
        // set after the Playing broadcast and shown by the next line.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
        onTrackPrepared(currentSource, mp.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopped is broadcast before onPlaybackCompleted decides whether to advance, so screens
        // briefly see Stopped between tracks.
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Retries the same item, source and file. URL playback retries too, since only the source
        // is checked. Returning true tells MediaPlayer the error was handled, so onCompletion does
        // not follow it.
        if (currentSource != null && retryCount < MAX_RETRIES) {
            retryCount++;
            startSource(currentItem, currentSource, currentFile);
        } else {
            giveUp();
        }
        return true;
    }

    protected void onDataSourceChanged(String url) {
        // Sent when a new source starts preparing. The now-playing text reflects the currentItem
        // that startSource just set.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(MP + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    protected void onTrackPrepared(String url, long duration) {
    }

    protected void onPlaybackCompleted() {
        if (playlist == null || currentItem == null) {
            stop();
        } else if (playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startItem(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /**
     * Playback gave up: Stopped first, then ERROR, because the Stopped handlers blank the title.
     */
    private void giveUp() {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(MP + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing)));
    }

    private Intent broadcast(String name) {
        // For example, "STATE_CHANGED" becomes MP plus "broadcast.STATE_CHANGED", with the default
        // category added.
        return new Intent(MP + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Starts a playlist item: an asset from the app's assets, a downloaded file, or its uri.
     */
    private void startItem(AudioItem item, String file) {
        String source = item.uri;
        // Asset uris are relative to the playlist folder when one is set, so folder "albums" and
        // uri "a.mp3" give "albums/a.mp3". With no folder the uri is used as is.
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
            source = playlist.folder + "/" + item.uri;
        }
        startSource(item, source, file);
    }

    private void startSource(AudioItem item, String source, String file) {
        // All three are set before anything can fail, so onError retries with exactly these
        // values.
        currentItem = item;
        currentSource = source;
        currentFile = file;
        String played = file != null ? file : source;
        // Only http and https count as streaming. A file path or an asset does not, and a
        // downloaded file wins over the source.
        streaming = played.startsWith("http://") || played.startsWith("https://");
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running during playback with the screen off. The
            // app needs the WAKE_LOCK permission for it.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            // reset returns the existing player to the idle state, which setDataSource requires.
            player.reset();
        }
        try {
            // Assets open through a descriptor because MediaPlayer cannot read an asset path. An
            // asset item that has a downloaded file plays from the file instead.
            if (item != null && item.isAsset() && file == null) {
                // The descriptor is closed as soon as setDataSource returns. The player does not
                // need it open afterwards.
                try (AssetFileDescriptor fd = getAssets().openFd(source)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(played);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A source that cannot be set stops the service and broadcasts ERROR without using the
            // retries.
            giveUp();
            return;
        }
        // Preparing is broadcast before TRACK_CHANGED. prepareAsync returns at once, and
        // onPrepared or onError follows later.
        setPlaybackState(PlaybackState.Preparing);
        onDataSourceChanged(source);
        player.prepareAsync();
    }
}
