/*
 * Runs a music screen that lists a playlist of tracks, drives playback through a bound
 * AudioService and tracks download state through a bound AudioCacheService. The playlist either
 * comes straight from resource arrays in onCreate or, when those arrays mark it expandable, from a
 * separate playlist manager service that loads, expands and saves it and reports back by
 * broadcast. The list, the controls, the menus and the receivers all read and write the same
 * state: the playlist field, the two service references, and the shuffle and repeat modes kept in
 * shared preferences. onStart binds both services and registers the receivers, the connection
 * callbacks reconcile the activity's playlist with the one the playback service holds, and onStop
 * saves, unbinds and unregisters in turn. Track info, ringtone setting and sharing hang off
 * per-row context menus and the options menu.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennorex.design.studio.morteza.pashaie.full.albums.CacheItem.CacheItemState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The list adapter reports row taps to onItemClick and builds row menus through
 * onCreateItemContextMenu, both with the row position. onClick serves the transport buttons and
 * the shuffle and repeat indicators wired up in onCreate.
 */
public class Audio162298 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * and reads the position back from the item id.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * The three set-sound ids (1, 2 and 3) double as permission request codes, passed through
     * requestStoragePermission and matched again in onRequestPermissionsResult, so they must stay
     * distinct from REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_ABORT_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_DOWNLOADING = 14;
    private static final int CONTEXT_MENU_START_STREAMING = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the stored set-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog. The waiting
     * dialog starts the info fetch in onPrepareDialog, and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one on only
     * one side loses that value across recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String STATE_SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Label reported by getActivityTypeForAnalytics.
     */
    private static final String PAGE_TITLE = "Audio";

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /** String id of the app's label, -1 until onCreate reads it. */
    int appNameResId = -1;

    /** Toolbar color. */
    private int toolbarColor;

    /** Pending permission request: Set ringtone, notification sound, or alarm sound. */
    private int pendingRequestCode = -1;

    /** Index of pending track for a permission request. */
    private int pendingTrackIndex = -1;

    /** Type of audio player to use. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Audio playlist. */
    private Playlist playlist;

    /** App-wide toast. */
    private Toast toast = null;

    /** Accent color. */
    private int accentColor = 0xDFFFFFFF;

    /** Inactive button color. */
    private int inactiveColor = 0xDFFFFFFF;

    /** Seek bar. */
    private SeekBar seekBar;

    /** True if the ringtone function is enabled. */
    private boolean ringtoneAllowed = false;

    /** True if the notification sound function is enabled. */
    private boolean notificationAllowed = false;

    /** True if the alarm sound function is enabled. */
    private boolean alarmAllowed = false;

    /** True if the share function is enabled. */
    private boolean shareAllowed = true;

    /** True if the share button on the toolbar should be enabled. */
    private boolean shareOnToolbar = true;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** True if the first track should be played once the playlist is shown. */
    private boolean pendingAutoPlay;

    /** True if the refresh action must be shown. */
    private boolean refreshNeeded;

    /** True if the refresh progress indicator must be started. */
    private boolean progressPending;

    /** True if the currently displayed dialog is the track info dialog. */
    boolean showingTrackInfo;

    /** Track title text view. */
    private TextView trackTitleView;

    /** Current time text view. */
    private TextView currentTimeView;

    /** Total time text view. */
    private TextView totalTimeView;

    /** Cached visibility state of currently blinking text view. */
    private boolean blinkVisible = false;

    /** Blinking controller, for when play is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the time view once. blinkVisible holds the visibility to apply now, so
        // starting from false the first tick hides the text and the second shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Handler for UI thread messages. */
    private final Handler handler = new Handler();

    /** The most recently displayed text to the user. */
    private String statusText;

    /** Recycler view widget. */
    protected RecyclerView recyclerView;

    /** Recycler view layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item. */
    private MenuItem refreshItem;

    /** Media playback service. */
    private AudioService audioService;

    /** Audio cache service. */
    private AudioCacheService cacheService;

    /** Audio service receiver. */
    private AudioServiceReceiver audioReceiver;

    /** Set ringtone service receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist manager receiver. */
    private PlaylistManagerReceiver playlistReceiver;

    /** True if playback service is bound. */
    private boolean serviceBound;

    /** True if we called bind service for the playback service. */
    private boolean bindRequested;

    /** True if cache service is bound. */
    private boolean cacheBound;

    /** Cache loader. */
    private CacheBinding cacheBinding;

    /** Play buttons. */
    private ImageButton playButton, pauseButton;

    /** Display rotation at creation. */
    private int displayRotation = -1;

    /** Track info dialog. */
    private View trackInfoView;

    /** True while a configuration change is retaining this instance. */
    private boolean retainedInstance;

    /** Synchronize cache contents with playlist. */
    private CacheSyncTask cacheTask;

    //
    // Track info.
    //

    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * the dialog view, and onSaveInstanceState and onCreate carry them across recreation. A null
     * or empty text hides its heading, divider and value in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Item for which the track info dialog is displaying information. */
    AudioItem pendingItem;

    /** Background task for retrieving track info. */
    TrackInfoTask infoTask;

    /** Stream URI whose info was last fetched; used to check whether it must be fetched again. */
    volatile String lastBad7Html;

    /** Binder for playback service connection. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the playback service is connected. It refreshes the seek bar and play buttons,
        // then reconciles playlists. If the service already holds a non-empty playlist that
        // isSamePlaylist reports as this one, the activity adopts the service's object, so the
        // list, the indices and the player state are shared. If the service holds none or an empty
        // one, it receives the activity's playlist. A different non-empty playlist in the service
        // is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Blinking starts only when the paused track belongs to this screen's playlist, so a
            // pause in another list leaves the time text steady.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service hold the same Playlist object,
                        // so index changes made by the service show up in the list without
                        // copying.
                        playlist = servicePlaylist;
                        // Whenever this callback hands over or adopts a playlist, the service's
                        // retry counter is zeroed and its autoplay is turned off.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Runs after the reconciliation above, so playTrack reads the adopted or
                // handed-over playlist; the flag is then cleared so track 0 starts only once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are drawn from the modes stored in preferences rather than from either
            // playlist, so the indicators match what the options menu shows as checked.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop still
            // unbinds because bindRequested stays set.
            serviceBound = false;
        }
    };

    /** Binder for cache service connection. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service opens its data file for this screen before the sync task runs,
            // because the task queries it for every playlist entry. The task receives the activity
            // through its field and reads the playlist and both services from a background thread.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.openCacheFile("Audio162298_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio162298.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference here, as the playback side does; only the flag
            // and cacheBinding are reset.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return PAGE_TITLE;
    }

    /** Format a composite track label showing the title and other available metadata. */
    private String buildTrackLabel(AudioItem item) {
        // Builds the label from the title plus a parenthesised, comma-separated list of whichever
        // of album, artist and year are non-empty, in that order. A title of "Song" with album "A"
        // and year "1999" but no artist gives "Song (A, 1999)". An item with no title falls back
        // to its URI, or to an empty string; a null item gives an empty string. The result always
        // goes through the listening_to format.
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveExtra = haveAlbum || haveArtist || haveYear;
                if (haveExtra) {
                    s += " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            s += artist;
                            if (haveYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                }

                // A shareable URI is appended after a space only on the titled branch, since an
                // untitled item already shows its URI as the whole label.
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

            } else {
                s = item.uri;
                if (s == null || s.length() <= 0) {
                    s = "";
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /** Requests storage permissions if needed before performing a set sound function. */
    private void requestStoragePermission(int requestCode, int index) {
        // The pending code and index are stored before anything else, because the rationale
        // dialog's callbacks, onRequestPermissionsResult and onActivityResult all read them later
        // instead of the arguments. When the storage permission is already granted, the sound is
        // set at once and both values are reset to -1.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the app's own dialog explains the request first, and only its OK
            // button leads to the system prompt. Without one, the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the parameter; both
                                        // hold the same value, stored on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio162298.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;
                                    // The Cancel button arrives here as BUTTON_NEGATIVE, because
                                    // showPermissionDialog gives both buttons the same listener;
                                    // it abandons the request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // A request code outside the three set-sound ids does nothing here but still clears
            // the pending values.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts loading the playlist using a playlist manager.
     *
     * @param maxAge maximum age of cached playlist that can be loaded.
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file. The outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
        // and not-loaded leads on to expandPlaylist. onCreate passes 0 while a track info dialog
        // is being restored and one day otherwise; onRestart always passes one day.
        Intent intent = new Intent("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.LOAD", null, Audio162298.this, Audio162298_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", "Audio162298_playlist.json");
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows track information to the user.
     *
     * @param item audio item whose information is being retrieved.
     *
     * @param info retrieved track information.  If this is null or TrackInfo.empty(),
     *             the dialog only shows the track title and description.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        // The fetch is over once this runs, so the task and the pending item are cleared at once
        // on the calling thread. The dialog work is posted to the handler, which was created with
        // the activity and runs on its thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finfo = item;
            final TrackInfo fzinfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the waiting dialog instead of only hiding it, so the
                    // next request creates it afresh and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    // TrackInfo.empty() is compared by reference, so only that exact instance and
                    // null mean there is no server data to show.
                    if (fzinfo != null && fzinfo != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A non-empty song title from the server is added after a blank line. With
                        // item title "Radio" and song "Tune", the dialog title is "Radio", two
                        // line separators, then "Tune".
                        String s_ = fzinfo.getSongTitle();
                        if (s_.length() > 0) {
                            trackInfoTitle = finfo.title + eol + eol + s_;
                        } else {
                            trackInfoTitle = finfo.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // (online when status is non-zero), current and unique listeners, peak,
                        // maximum, and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = (fzinfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, fzinfo.currentListeners, fzinfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, fzinfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, fzinfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, fzinfo.bitrate);
                    } else {
                        trackInfoTitle = finfo.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are blanked on both branches, so onPrepareDialog hides the
                    // artist, album and year rows for every dialog opened through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = finfo.description;

                    // A fresh dialog opens scrolled to the top; only state saved by
                    // onSaveInstanceState brings back another offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true; the dialog's OK and cancel handlers clear it again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(finfo.uri);
                }
            });
        }
    }

    /**
     * Forgets the running info task and the pending item without closing any dialog; unlike
     * showTrackInfo, it posts nothing.
     */
    void removeTimedMessage() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Only resets the scroll offset; the stored dialog texts stay as they are.
     */
    void setTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Sets the shuffle mode. */
    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {

        // Applies the mode to the activity's playlist first, then to the service's playlist, and
        // finally stores it in the preferences read by loadShuffleMode. Switching to SEQUENTIAL
        // only sets the field; no reordering method is called for it.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The second shuffle is skipped when hasSameOrder reports that the service's list
                // already has the activity's order, which keeps the two lists in step.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // loadShuffleMode and loadRepeatMode read the same preferences file and keys. commit
        // writes synchronously, so a later read sees the new value.
        SharedPreferences settings = getSharedPreferences("com.example.audioapp.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /** Sets the repeat mode. */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing
        // its playlist, and no reordering is involved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.example.audioapp.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /** Shows a dialog that asks the user for a permission. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. A back
        // press or a touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Updates the visibility of the play and pause buttons. */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service plays this screen's
        // playlist; every other case shows play. Each view is looked up once and cached in its
        // field.
        final boolean finishPlaying;
        if (isPlaying && isPlayingPlaylist()) {
            finishPlaying = true;
        } else {
            finishPlaying = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (finishPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (finishPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the main repeat icon for a specific repeat mode. */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // OFF and any other mode use the plain icon with the inactive tint. ONE_TRACK swaps in the
        // single-repeat icon, and ALL_TRACKS keeps the plain icon; both take the accent tint.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the main indicator shuffle icon. */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffle) {

        // SHUFFLE only changes the tint and keeps whatever drawable the view has; the other modes
        // reset it to the plain shuffle icon.
        ImageButton b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (shuffle) {
                case SHUFFLE:
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Returns true if the given stream URI differs from the one last fetched. */
    private boolean hasNewHtml(String uri) {
        // A null URI never counts as new. While lastBad7Html is null, any non-null URI counts as new.
        boolean result = false;
        if (uri != null) {
            result = !(uri.equals(lastBad7Html));
        }
        return result;
    }

    /** Returns true if the cache service holds a file for the given URI. */
    private boolean isCachedFileAvailable(String uri) {
        // The checks run left to right, so getFilePath is called only with a bound service and a
        // non-empty URI. Whether the file exists on disk, not the cache record, decides the
        // result.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /** Requests write settings permission, so that a set sound function can be enabled. */
    private void requestWriteSettings(int requestCode, int index) {
        // Unlike requestStoragePermission, this always shows the explanation first. OK opens the
        // system write-settings screen for this package and keeps the pending values so
        // onActivityResult can continue; Cancel or dismissal clears them.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio162298.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /** Makes the service use the given playlist, keeping the playing track if the playlists match. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service after carrying over its playing position. If the
        // service has a playlist that is neither identical to the activity's nor isSamePlaylist
        // with the new one, nothing is handed over. Otherwise the playing index comes from the
        // service's own index; when that index does not point at the service's current item, the
        // item is found again in the new list, first by item and then by URI. For example, a
        // service index of -1 with the current item's URI at row 5 makes row 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playingTrack = newPlaylist.indexOf(current);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // The new list takes the service's player state whenever the service held a
                // playlist, including the identical case that skips the index search.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the new one directly, with no index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /** Displays the toast containing a status message. */
    private void showToast(String text) {
        // One Toast is created lazily and reused, so a new status replaces the one on screen
        // instead of queueing behind it; null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Apply a themed color to some parts of the activity, or a given color if one is passed. */
    private void applyColorTheme(int themeColor) {

        // -1 means no color was given. The accent is then read from the toolbar theme's
        // foreground, and it keeps its previous value if that theme attribute is unset. The
        // inactive tint starts equal to the accent and is derived from it whenever a toolbar theme
        // exists.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        inactiveColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Transport buttons and time texts take the accent. The shuffle and repeat indicators get
        // the inactive tint whatever their mode; updateShuffleIcon and updateRepeatIcon repaint
        // them by mode when they run from the service connection or the playlist receiver.
        ImageView b = findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        b = findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    /** Sets the selected item as a sound. */
    private void setAsSound(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones; each failure shows its own long toast. On
        // success, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        String sdcard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can be set without telephony; only the
                        // ringtone needs a phone radio, matching the menu entry that
                        // onCreateItemContextMenu hides.
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(Audio162298.this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names and any other value throws, so callers must
     * pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundName(int soundType) {
        String s = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return s;
    }

    /** Sets the current track title. */
    private void setTrackTitle(String s) {
        // statusText is recorded even when the view cannot be found, because onSaveInstanceState
        // saves it and the receivers compare it with the no-track text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /** Sets the current time text. */
    private void setCurrentTime(String s) {
        // The view is looked up once and cached. onStop resets trackTitleView and seekBar but
        // leaves this view and totalTimeView cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /** Sets the total time text. */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /** Refreshes the playlist view. */
    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist. It then
        // scrolls to the first row saved by savePlaybackState under "listIndex", defaulting to row
        // 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162298)
                );
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // pendingAutoPlay is cleared here whether or not a track starts, so the automatic start
            // happens at most once per request. onServiceConnected tests the same flag, which
            // covers a playlist that is ready before the service is bound.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds first, so playback starts when the service is stopped, or when it
                // is paused on another playlist. A pause on this same playlist is left for the
                // user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /** Launches the playlist expander service. */
    private void expandPlaylist() {
        // The manager gets an empty playlist shell through the static setLoadedPlaylist before the
        // service starts; the shell carries the id, the stored modes and this activity's class
        // name. The intent names the resource arrays to expand from and asks for a save
        // afterwards. The spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // reaches PlaylistManagerReceiver.
        Intent intent = new Intent("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162298_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Audio162298/playlist_633473_596844_162298";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // Must come before startService, since this static slot is how the manager receives the
        // shell.
        Audio162298_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162298_track_files);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162298_track_titles);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162298_track_descriptions);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162298_track_types);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", "Audio162298_playlist.json");
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /** Saves the playlist. */
    private void savePlaylist() {
        // Passes the current playlist through the same static slot as expandPlaylist; the
        // PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.SAVE", null, Audio162298.this, Audio162298_PlaylistManager.class);
        intent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", "Audio162298_playlist.json");
        Audio162298_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Returns the current repeat mode. */
    private Playlist.RepeatMode loadRepeatMode() {
        // The stored name defaults to OFF. valueOf returns a constant or throws
        // IllegalArgumentException for an unknown name, so the fallbacks below run only when no
        // preferences object is returned. They then try the playlist, the service, and finally
        // OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.audioapp.full.albums.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /** Returns the current shuffle mode. */
    private Playlist.PlaylistMode loadShuffleMode() {
        // Same scheme as loadRepeatMode, with SEQUENTIAL as the default. The toggles and menus
        // treat any stored mode other than SEQUENTIAL as shuffle on.
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.audioapp.full.albums.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /** Play the selected track. */
    private void playTrack(int index) {
        // The playlist's current index moves even when nothing plays, because the adapter and the
        // service read it. Playback starts only if the adapter has an item at the index and the
        // service is known. The service then gets the playlist and a play intent with the track
        // index, and the same intent binds it when no binding exists yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter, not the playlist, decides whether the index holds a playable item.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem playableItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (playableItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio162298.this, audioService.getClass());
            intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Update the play time seek bar. */
    private void updateSeekBar() {

        // The seek bar is looked up again on each call and is enabled only while the service plays
        // this screen's playlist. A loaded track sets the maximum to its duration and writes
        // position and total, with -1 from the service shown as "0:00". Without a loaded track the
        // bar sits at 0.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop in progressUpdater, which reposts itself for
                        // as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag moves playback only while the service plays this playlist, but the
                // time text follows the thumb either way. The fromUser check filters out progress
                // changes made from code.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Shows the refresh button progress indicator, or remembers to show it once the menu exists. */
    private void showRefreshSpinner() {
        // progressPending is also saved in onSaveInstanceState. A refresh that was running before
        // recreation therefore shows its spinner again once onCreateOptionsMenu finds the refresh
        // item.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Hides the refresh button progress indicator. */
    private void hideRefreshSpinner() {
        // Clearing progressPending here stops onCreateOptionsMenu from bringing the spinner back.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /** Starts blinking the current time. */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /** Stops blinking the current time and leaves it visible. */
    private void stopBlinking() {
        // Does nothing until the time view has been cached. After that it forces the view visible,
        // since the blink may have stopped on its hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Periodically update position of play time seek bar: Called by UI thread. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The loop ends once the service no longer reports playing, or when the service or bar
            // reference is null; updateSeekBar starts it again. A position of -1 goes to the bar
            // unchanged while the text shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Plays the clicked track. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /** Builds the context menu for a track in the list. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. The track info entry appears only when an item
        // exists. Ringtone needs both its flag and a phone radio, while notification, alarm and
        // share depend only on their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handles a selected context menu item. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 do not carry a track position and go to the superclass. For the three
        // set-sound groups, a device that cannot yet write system settings first goes through
        // requestWriteSettings; onActivityResult then continues with requestStoragePermission, so
        // both permissions are in place before setAsSound runs.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // The label from buildTrackLabel is shared as plain text; an empty
                            // label is replaced with the listening_to text for the app name.
                            String subject = buildTrackLabel(selected);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // onPrepareDialog starts the fetch for the waiting dialog by reading
                        // pendingItem, so it must be set before showDialog.
                        pendingItem = selected;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // With a bound cache service, the download is requested directly and the
                        // break leaves the switch. Otherwise an intent starts the cache service
                        // with the URI and the autoplay flag. Live streams and items not marked
                        // downloadable are skipped.
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.albums.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.example.albums.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same as download-and-play but with autoplay off, both in the direct
                            // call and in the intent extra.
                            cacheService.download(selected.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.albums.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.example.albums.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_ABORT_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case CONTEXT_MENU_START_DOWNLOADING:
                // Both start entries just play the row's track through playTrack.
                playTrack(itemId);
                break;
            case CONTEXT_MENU_START_STREAMING:
                playTrack(itemId);
                break;
            case CONTEXT_MENU_PAUSE_PLAYBACK:
                // Pause, and stop below, apply only when this row is the current track of the
                // playlist the service is playing; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP_PLAYBACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_REWIND:
                // On the track now playing, playback seeks to 0 and the cached progress resets. On
                // any other row only the cached progress resets, which needs the cache service.
                // The list is redrawn whenever something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                            break;
                        }
                        // Without a bound cache service, the delete is sent as an intent that
                        // starts the service.
                        Intent intent = new Intent("com.example.albums.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.albums.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, including those whose conditions
        // failed.
        return true;
    }

    /** Do housekeeping such as saving the position of the list when we pause. */
    @Override
    protected void onPause() {
        // Saves the list position and player state, and clears retainedInstance, which
        // onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /** Resume. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Reloads or re-expands an expandable playlist when the activity restarts. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded. Status EXPANDED expands it again, and SAVED
        // loads the file if it is at most one day old; any other status keeps the current list.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistState = Audio162298_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, and the track comes from pendingTrackIndex
        // stored when the request was made. The pending values are cleared afterwards in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Continues a pending request once the write settings screen returns. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Returning from the settings screen continues only when write access was granted
                // and both pending values are still set; requestStoragePermission then stores them
                // again.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns true if the write settings permission has been granted. */
    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no separate write-settings check, so access counts as granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /** Determine if we are currently playing from the in-memory playlist. */
    private boolean isPlayingPlaylist() {
        // Many controls act only when this returns true. It compares the activity's playlist with
        // the service's via isSamePlaylist and returns false while either is missing.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /** Returns true if we are running on a platform with a phone radio. */
    private boolean hasPhoneRadio() {
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as
        // having none.
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Saves the list position and playback state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible;
            // refreshPlaylistView scrolls back to it. The player state name and current index are
            // saved only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Save contents. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A parceled pendingItem records that a fetch was running; onCreate then treats the info
        // dialog as showing and requests the playlist with a maximum age of 0. The scroll offset
        // is read from the live dialog view only while the dialog shows; otherwise none is saved
        // and onCreate uses 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBad7Html);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_SHOW_REFRESH_PROGRESS, progressPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /** Restore contents. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as kept across a configuration change; onPause clears the flag on the
        // next pause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Sets the content layout. */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, the playlist and the UI state.
     * @param savedInstanceState state, if any, retrieved during normal OS operation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order matters. The controls stub must be inflated before its buttons are looked up,
        // the recycler and its layout manager must exist before any playlist is shown, and saved
        // state must be restored before the playlist decision, which reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162298_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // showInfo becomes true when the info dialog was open or a fetch was pending; either case
        // makes onCreate request the playlist with a maximum age of 0.
        boolean showInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showInfo = showingTrackInfo;

            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POS, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the status text puts the last title back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_SHOW_REFRESH_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Auto-play is never carried over from a previous instance.
        pendingAutoPlay = false;

        // When the manager is idle, the playlist is either loaded through it or, if the arrays are
        // not expandable, built here from the four resource arrays and shown at once. When the
        // manager is busy, the result arrives later through PlaylistManagerReceiver, so only the
        // menu flag and spinner are set here. In that case only a fresh start recomputes
        // expandability, because restored state already holds it.
        if (!Audio162298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162298_track_types, R.array.Audio162298_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The condition groups as (showingTrackInfo || showInfo) ? 0 : one day. A restored
                // info dialog therefore requests age 0, while a normal start accepts a saved list
                // up to one day old.
                startPlaylistLoad(showingTrackInfo || showInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio162298/playlist_633473_596844_162298";

                Playlist.PlaylistExpander withTracks = builder.addTracks(this,
                        R.array.Audio162298_track_files,
                        R.array.Audio162298_track_titles,
                        R.array.Audio162298_track_descriptions,
                        R.array.Audio162298_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.playlistMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();

                withTracks.activityClassName = this.getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162298_track_types, R.array.Audio162298_track_files);

                refreshNeeded = playlistExpandable;
            }
            if (Audio162298_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady reapplies them with the toolbar's text
        // color once a swatch is ready.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset; OK and cancel both mark the dialog
        // closed. The waiting dialog is indeterminate, and cancelling it acts only when a fetch
        // task is recorded: the task is stopped and the dialog discarded.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. In the info dialog, artist, album, year,
        // server statistics and description each toggle their heading, divider and text together,
        // and the title falls back to the no-title string.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // For the waiting dialog, this starts the fetch that suits the item. A live stream
            // gets server metadata unless hasNewHtml reports its URI as not new, an asset is read
            // through a file descriptor from the app's assets, and anything else is fetched by
            // URI. Each task is stored in infoTask so that cancelling the dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream, server info is fetched only when the URI differs from
                    // lastBad7Html. Otherwise the dialog opens at once with title and description and
                    // no statistics.
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.TrackInfoCallback shoutcastListener = new TrackInfoCallbackAdapter(this, item);
                        MetadataTask task = new MetadataTask(shoutcastListener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener tagListener = new TrackDetailsListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(tagListener);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI with "/":
                            // folder "songs" and URI "a.mp3" give "songs/a.mp3". A null or empty
                            // folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(tagListener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // A dialog restored without a pending item has nothing to fetch, so a
                // TrackInfoErrorTask is posted.
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, and the task, pending item and service references are
        // dropped.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /** Binds the playback service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested prevents a second bind while the first connection is still pending; onStop
        // clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.audioapp.full.albums.audio.action.START", null, Audio162298.this, AudioService.class);
            intent.putExtra("com.example.audioapp.full.albums.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. cacheBound takes bindService's result, so
        // onStop unbinds whenever the request was accepted, even before the connection callback
        // has run.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so each start registers it once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioapp.full.albums.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.musicplayer.full.albums.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.musicplayer.full.albums.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // This early call may find no connected service and leave the bar disabled;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /** Saves the playlist if needed, unbinds the service and unregisters the receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if it came from the manager and the manager is not already
        // saving or expanding it.
        if (playlistExpandable &&
                !Audio162298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync task's loop stop at its next per-entry check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is unbound whether or not it has connected. The receivers are removed next, so
        // no broadcast reaches the stopped screen.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so no spinner is waiting when the menu is next built.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background alone. The text color is always passed
        // on, and there -1 again means use the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnToolbar set, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareOnToolbar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded. Storing it in refreshItem lets
        // showRefreshSpinner attach the spinner, and a spinner requested before the menu existed
        // is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked sub-items follow the stored modes.
        // Any shuffle mode other than SEQUENTIAL checks the on item, and an unknown repeat mode
        // checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = loadShuffleMode();
                int subItemIndex = R.id.shuffle_mode_off;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    subItemIndex = R.id.shuffle_mode_off;
                } else {
                    subItemIndex = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(subItemIndex);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int subItemIndex = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        subItemIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemIndex = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemIndex = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemIndex);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle options and refresh actions selected by the user. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        final int id = item.getItemId();

        switch (id) {

            case R.id.share:

                // Sharing prefers what the service is playing: its now-playing text in the
                // listening_to format, unless it is empty or equals the no-track text, plus the
                // current item's shareable URI. Without a loaded track, buildTrackLabel labels the
                // playlist's current item. An empty subject falls back to the app name.
                String subject = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    subject = audioService.getNowPlayingText();
                    if (subject == null || subject.length() <= 0 || subject.equals(getString(R.string.no_track))) {
                        subject = "";
                    } else {
                        subject = getString(R.string.listening_to, subject);
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null) {
                        if (item_.hasShareableUri()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += item_.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent il = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(il);
                }
                handled = true;
                break;

            // These leave handled false, so the superclass also receives the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat changes are ignored while no playlist exists, and the item then passes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first so that refreshPlaylistView can scroll back to
                // it after the expansion.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

            default:
                break;

        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /** Handles clicks on the playback control buttons. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 when there is no playlist. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio162298.this, audioService.getClass());
                    intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", track);
                    intent.putExtra("com.example.audioapp.full.albums.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio162298.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent il = new Intent(audioService.getStopAction(), null, Audio162298.this, audioService.getClass());
                    startService(il);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's cursor moves and the list is redrawn, with no
                // playback started.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio162298.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio162298.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms the
                // change with a toast.
                Playlist.PlaylistMode mode = loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each step with
                // a toast.
                Playlist.RepeatMode currentRepeat = loadRepeatMode();

                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                       break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty and without a super call, so whatever the base activity does for this hint is skipped
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Handler for Audio Service broadcasts. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback of another list leaves these controls untouched.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.example.musicplayer.full.albums.extra.STATE");
                    // The state extra holds a PlaybackState constant name; valueOf throws on a
                    // null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and a zero time, so the
                            // screen reacts before audio starts.
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();

                            // Stopping blanks the title unless it already shows the no-track text,
                            // so that message stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the one-second progress loop and sets
                            // the seek listener again.
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so that rows follow the
                    // service's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.musicplayer.full.albums.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // blanked while the service is stopped and the title shows something other
                    // than no-track: a stopped service sending "Song" while the title reads "Old"
                    // leaves the title empty.
                    String s = intent.getStringExtra("com.example.musicplayer.full.albums.extra.NOW_PLAYING_TEXT");
                    if (s != null && s.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    } else {
                        s = getString(R.string.no_track);
                    }
                    setTrackTitle(s);
                } else if ("com.example.audioapp.full.albums.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.example.musicplayer.full.albums.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.example.musicplayer.full.albums.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** Handler for audio cache service broadcasts. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Playlist manager broadcast receiver. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The service counts as playing
                // this list when it has no playlist, or when isSamePlaylist matches the old one.
                boolean wasPlayingPlaylist = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded file carried, so the user's
                // last choice wins.
                Playlist.RepeatMode restoreRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode restoreShuffleMode = loadShuffleMode();
                Playlist p = Audio162298_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = restoreRepeatMode;
                    playlist.playlistMode = restoreShuffleMode;

                    // Runs after the field is replaced, so the identity check in
                    // syncWithServicePlaylist compares the service's list with the new one.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is saved back at once, with the restored modes applied.
                    savePlaylist();

                    // A service that had no playlist, or had this one, gets the new object
                    // directly, even if syncWithServicePlaylist already handed it over.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // by expansion.
                expandPlaylist();
            } else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch but without the save, since expandPlaylist asked
                // the manager to save after expanding. The spinner is hidden whether or not a
                // playlist came back.
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode restoreRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode restoreShuffleMode = loadShuffleMode();
                Playlist p = Audio162298_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = restoreRepeatMode;
                    playlist.playlistMode = restoreShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.example.musicapp.full.albums.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status extra names a PlaylistStatus constant; only a failed expansion
                    // gets a reaction, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Set ringtone receiver. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.musicplayer.full.albums.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Synchronizes the cache state of each playlist item with the playback state. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as cacheConnection does, because every step reads the
         * playlist and both services through it.
         */
        Audio162298 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist once, checking for cancellation before each entry, and returns
            // whether any cache record changed; onPostExecute redraws the list only in that case.
            boolean change = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isEnabled();
                boolean autoDownload = CachePolicy.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, m is AudioItem.empty(), and each
                    // entry's isSameAs is checked against it instead of against the service's
                    // track.
                    AudioItem m = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String entryUri = entry.uri;
                            boolean current = entry.isSameAs(m);
                            if (activity.cacheService.isTracked(entryUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(entryUri);
                                // An entry marked available is marked unavailable when caching is
                                // off or its file is missing. With caching disabled, even an
                                // existing file is marked unavailable.
                                if (cacheItem.available && !(cacheEnabled && activity.isCachedFileAvailable(entryUri))) {
                                    activity.cacheService.setAvailable(entryUri, false);
                                    change = true;
                                }
                                CacheItemState state = cacheItem.status;
                                // When queued downloads resume, each queued, downloadable,
                                // non-live entry starts downloading without autoplay. In every
                                // other case, an entry still marked playing or streaming is reset
                                // to STOPPED unless it is the current track of this playlist.
                                if (autoDownload && state == CacheItemState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        activity.cacheService.download(entry.uri, false, false);
                                    }
                                } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING)
                                        && (!playingPlaylist || !current)) {
                                    activity.cacheService.setStatus(entryUri, CacheItemState.STOPPED);
                                    change = true;
                                }
                            }
                            // The current track's record is set from the service on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // alone in any other state.
                            if (playingPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(entryUri, CacheItemState.STREAMING);
                                        change = true;
                                    } else {
                                        activity.cacheService.setStatus(entryUri, CacheItemState.PLAYING);
                                        change = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(entryUri, CacheItemState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the availability check runs and play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String entryUri = entry.uri;
                            if (activity.cacheService.isTracked(entryUri)
                                    && activity.cacheService.getItem(entryUri).available
                                    && !(cacheEnabled && activity.isCachedFileAvailable(entryUri))) {
                                activity.cacheService.setAvailable(entryUri, false);
                                change = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(change);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            // The redraw is skipped if the task was cancelled after its loop finished, or if
            // nothing changed.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
