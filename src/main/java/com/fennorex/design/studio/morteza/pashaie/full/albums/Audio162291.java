/*
 * Shows one fixed album playlist in a RecyclerView with transport controls, and drives playback by
 * binding to AudioService and sending it action intents. The playlist comes from one of two
 * places. When the track arrays are not expandable, onCreate builds it in-process. Otherwise
 * Audio162291_PlaylistManager loads or expands it, and PlaylistManagerReceiver picks up the result
 * from the manager's broadcasts. onStart binds AudioService and AudioCacheService and registers
 * three receivers; onStop undoes each of these, so every method that touches mAudioService or
 * mCacheService checks for null first. Shuffle and repeat modes live in a shared preferences file
 * and are pushed into both the activity's playlist and the service's playlist.
 * AudioServiceReceiver turns playback broadcasts into seek bar, button and title updates, but only
 * while the service holds this activity's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button wired in onCreate, and as the item-click
 * and context-menu listener of the AudioListAdapter that refreshList creates with this passed in
 * for those roles.
 */
public class Audio162291 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sAutoStart = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it once through AppUtils, and the share paths use
     * it for the fallback text that names the app.
     */
    int mAppNameResId = -1;
    private int mSwatchColor;
    /**
     * Assigned only in mServiceConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so methods called before the connection arrives find it null and skip their
     * service work.
     */
    private AudioService mAudioService;
    private AudioCacheService mCacheService;
    private boolean mCacheServiceBound;
    /**
     * mBindRequested is set as soon as bindService is called, in onStart or playTrack;
     * mServiceBound becomes true only when the connection callback runs. onStart checks both flags
     * so it never binds twice, and onStop unbinds when either flag is set.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem mRefreshMenuItem;
    /**
     * Records that a refresh animation was asked for while mRefreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the animation once the item exists. It is saved under
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean mProgressActive;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when this is
     * set and removes it otherwise.
     */
    private boolean mNeedRefreshAction;
    /**
     * Together with mPendingTrackIndex, carries a ringtone (1), notification (2) or alarm (3)
     * request across the write-settings screen and the storage permission prompt. -1 in either
     * field means no request is pending.
     */
    private int mPendingRequestCode = -1;
    private int mPendingTrackIndex = -1;
    /**
     * The playlist this screen shows. onServiceConnected replaces it with the service's own
     * instance when both hold the same playlist, so the list and the service then share one object
     * and one current index.
     */
    private Playlist mPlaylist;
    private CacheBinding mCacheBinding;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and re-shown after recreation,
     * and AudioServiceReceiver compares it with the no_track string before blanking the title.
     */
    private String mStatusText;
    /**
     * Reused by showToast so that quick repeated mode toggles replace the visible text instead of
     * queueing one toast per tap.
     */
    private Toast mToast = null;
    /**
     * Both colours are overwritten by applyThemeColors, which runs at the end of onCreate and
     * again from onToolbarSwatchReady.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out. The ringtone entry also needs hasPhone to be true.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    private boolean mShareInMenu = true;
    /**
     * Phase of the paused-time blink: the blink runnable shows the time view when this is true,
     * hides it when false, then flips the flag.
     */
    private boolean mBlinkVisible = false;
    /**
     * When true, track 0 is played once both the playlist and the service are ready. Whichever of
     * onServiceConnected and refreshList runs with both present does the play and clears the flag.
     */
    private boolean mPendingAutoPlay;
    /**
     * True when the playlist is produced by Audio162291_PlaylistManager (loaded from
     * "Audio162291_playlist.json" or expanded from resources) rather than built in onCreate. It
     * drives the save in onStop and the reload in onRestart.
     */
    private boolean mPlaylistExpandable;
    private boolean mRetainingInstance;
    /**
     * Created on the main thread together with the activity, so runnables posted to it run on that
     * thread. showTrackInfo and the info-fetch fallbacks post through it before touching dialogs.
     */
    private final Handler mHandler = new Handler();
    /**
     * Whether track info dialog 2 is open. It is cleared by both the OK button and cancel, and
     * saved in the bundle so onCreate can ask for a fresh playlist load and reopen the dialog
     * after recreation.
     */
    boolean mShowingTrackInfo;
    private View mTrackInfoView;
    /**
     * These fields hold the text sections of dialog 2. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation. An empty or null section is hidden.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and re-applied by a posted scrollTo in onPrepareDialog.
     */
    int mTrackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * case 3, and saved as the "GettingTrackInfo" parcelable so a fetch interrupted by recreation
     * is started again.
     */
    AudioItem mPendingItem;
    /**
     * The running info fetch, kept so that onDestroy and cancelling the progress dialog can cancel
     * it.
     */
    TrackInfoTask mPendingTask;
    /**
     * isHtmlChanged compares live-stream urls against this; volatile makes a write from any thread
     * visible to that read on the main thread.
     */
    volatile String mLastBad7Html;
    private int mDisplayRotation = -1;
    /**
     * On connect, takes the service from the binder's serviceRef and reconciles playlists. If the
     * service has no playlist or an empty one, it gets ours. If it holds the same playlist, we
     * adopt its instance. A different playlist is left untouched, so playback started elsewhere
     * continues.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio162291.this.mAudioService = (AudioService) binder.serviceRef.get();
            Audio162291.this.mServiceBound = true;
            Audio162291.this.updateSeekBar();
            // Service state survives while the activity is away, so a paused track of ours must
            // restart the blink here; no Paused broadcast will come to do it.
            if (Audio162291.this.mAudioService.getState() == AudioService.PlaybackState.Paused && Audio162291.this.isPlayingCurrentPlaylist() && Audio162291.this.mBlinker != null) {
                Audio162291.this.mBlinker.start();
            }
            if (Audio162291.this.mPlaylist != null && Audio162291.this.mAudioService != null) {
                Playlist p = Audio162291.this.mAudioService.getPlaylist();
                // An empty service gets our playlist, with autoplay off so that handing it over
                // does not start sound.
                if (p == null || p.size() == 0) {
                    Audio162291.this.mAudioService.setPlaylist(Audio162291.this.mPlaylist);
                    Audio162291.this.mAudioService.retryCount = 0;
                    Audio162291.this.mAudioService.setAutoPlay(false);
                } else if (Audio162291.this.mPlaylist.isSamePlaylist(p)) {
                    // Adopting the service's object keeps the highlighted row, the current index
                    // and the player state identical on both sides from now on; the adapter is
                    // repointed to the same object.
                    Audio162291.this.mPlaylist = p;
                    Audio162291.this.mAudioService.retryCount = 0;
                    Audio162291.this.mAudioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio162291.this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Runs only after the playlist sync above, so track 0 plays from the playlist the
                // service now holds.
                if (Audio162291.this.mPendingAutoPlay) {
                    Audio162291.this.playTrack(0);
                    Audio162291.this.mPendingAutoPlay = false;
                }
            }
            // Refreshes both indicators now that the service is available.
            Audio162291.this.updateShuffleIndicator(Audio162291.this.loadShuffleMode());
            Audio162291.this.updateRepeatIndicator(Audio162291.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName n) {
            Audio162291.this.mServiceBound = false;
        }
    };
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private CacheSyncTask mCacheSyncTask;
    /**
     * On connect, opens this activity's own cache file and starts a CacheSyncTask. The task is
     * kept in mCacheSyncTask so that onStop can cancel it.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio162291.this.mCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio162291.this.mCacheServiceBound = true;
            Audio162291.this.mCacheService.openCacheFile("Audio162291_cache.dat");
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio162291.this;
            mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio162291.this.mCacheServiceBound = false;
            Audio162291.this.mCacheBinding = null;
        }
    };
    // Toggles the current time view to make it blink while paused
    private BlinkController mBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio162291.this.mCurrentTimeView != null) {
                // Shows the view when the flag is set and hides it otherwise, then flips the flag,
                // so successive calls alternate. Code that stops the blinker sets the view VISIBLE
                // itself, because the last phase may have left it hidden.
                if (Audio162291.this.mBlinkVisible) {
                    Audio162291.this.mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio162291.this.mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio162291.this.mBlinkVisible = !Audio162291.this.mBlinkVisible;
            }
        }
    });
    /**
     * Runs on the seek bar's message queue and refreshes the bar and the current-time text from
     * the service. It reposts itself every 1000 ms only while the service reports isPlaying. A
     * pause or stop therefore ends the chain, and updateSeekBar starts a new one.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio162291.this.mAudioService != null && Audio162291.this.mSeekBar != null) {
                int position = Audio162291.this.mAudioService.getCurrentPosition();
                // The service reports -1 when it has no position; the time text then shows 0:00.
                if (position == -1) {
                    Audio162291.this.mSeekBar.setProgress(position);
                    Audio162291.this.setCurrentTimeText("0:00");
                } else {
                    Audio162291.this.mSeekBar.setProgress(position);
                    Audio162291.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                if (Audio162291.this.mAudioService.isPlaying()) {
                    Audio162291.this.mSeekBar.postDelayed(Audio162291.this.mProgressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means no swatch colour. Otherwise the inflated music controls bar takes the
     * swatch as its background. In both cases the control tints are recomputed from the text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.mSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.mSwatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the cache service is bound, uri is non-empty, and a file exists at the path
     * the cache service maps uri to. CacheSyncTask uses it to decide whether a tracked item is
     * still available.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.mCacheService != null && uri != null && uri.length() > 0 && new File(this.mCacheService.getFilePath(uri)).exists();
    }

    /**
     * Installs playlist in the service while keeping the service's place in it. If the service
     * holds a different playlist, it returns early and leaves the service alone. If the service
     * has no playlist at all, playlist is installed as is. In the remaining cases the current
     * index and player state are carried over first.
     */
    private void updateServicePlaylist(Playlist playlist) {
        if (this.mAudioService != null && playlist != null) {
            Playlist servicePlaylist = this.mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called ahead of the isIdenticalTo comparison below; keep the two together if
                // this block changes.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(this.mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new playlist,
                    // first as an item and then by uri. For example, if the service sits at index
                    // 3 but its current item is now row 5 of the new list, the index becomes 5. If
                    // nothing is found, the index is -1, isValidIndex rejects it, and playlist
                    // keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.mAudioService.getCurrentItem())) {
                        AudioItem current = this.mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the playlist, for both identical and
                // matching playlists.
                playlist.playerState = this.mAudioService.getState();
            }
            this.mAudioService.setPlaylist(playlist);
            this.mAudioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.musicplayer.full.albums.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, sync it to the service and redraw the list. NOT_LOADED
     * starts an expansion from resources. An ERROR status of ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it describes the old playlist. It is
                // true when the service is bound and either has no playlist or holds the same one
                // we showed, which means the new playlist should be forced into the service below.
                boolean playing = Audio162291.this.mAudioService != null && (Audio162291.this.mAudioService.getPlaylist() == null || Audio162291.this.mAudioService.getPlaylist().isSamePlaylist(Audio162291.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Audio162291.this.loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio162291.this.loadShuffleMode();
                Playlist playlist = Audio162291_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio162291.this.mPlaylist = playlist;
                    // The stored modes override whatever modes the loaded file carried, so the
                    // preference file always wins.
                    Audio162291.this.mPlaylist.repeatMode = repeatMode;
                    Audio162291.this.mPlaylist.playlistMode = shuffleMode;
                    Audio162291.this.updateServicePlaylist(Audio162291.this.mPlaylist);
                    Audio162291.this.refreshList();
                    Audio162291.this.updateShuffleIndicator(Audio162291.this.loadShuffleMode());
                    Audio162291.this.updateRepeatIndicator(Audio162291.this.loadRepeatMode());
                    // Only the LOADED path saves here. The EXPANDED path does not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    Audio162291.this.savePlaylist();
                    // setPlaylist is done even when updateServicePlaylist returned early, as long
                    // as the old playlist was the one the service held.
                    if (playing) {
                        Audio162291.this.mAudioService.setPlaylist(Audio162291.this.mPlaylist);
                        Audio162291.this.mAudioService.retryCount = 0;
                    }
                    Audio162291.this.updateSeekBar();
                    if (Audio162291.this.mAudioService != null) {
                        // A paused track of ours keeps blinking after the playlist object is
                        // swapped.
                        if (Audio162291.this.isPlayingCurrentPlaylist() && Audio162291.this.mAudioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio162291.this.mBlinker != null) {
                                Audio162291.this.mBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resource
                // arrays; the reply comes back as PLAYLIST_EXPANDED or ERROR.
                Audio162291.this.expandPlaylist();
            } else if ("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = Audio162291.this.mAudioService != null && (Audio162291.this.mAudioService.getPlaylist() == null || Audio162291.this.mAudioService.getPlaylist().isSamePlaylist(Audio162291.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Audio162291.this.loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio162291.this.loadShuffleMode();
                Playlist playlist = Audio162291_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio162291.this.mPlaylist = playlist;
                    Audio162291.this.mPlaylist.repeatMode = repeatMode;
                    Audio162291.this.mPlaylist.playlistMode = shuffleMode;
                    Audio162291.this.updateServicePlaylist(Audio162291.this.mPlaylist);
                    Audio162291.this.refreshList();
                    Audio162291.this.updateShuffleIndicator(Audio162291.this.loadShuffleMode());
                    Audio162291.this.updateRepeatIndicator(Audio162291.this.loadRepeatMode());
                    if (playing) {
                        Audio162291.this.mAudioService.setPlaylist(Audio162291.this.mPlaylist);
                        Audio162291.this.mAudioService.retryCount = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist, so the spinner
                // cannot be left running.
                Audio162291.this.stopRefreshAnimation();
            } else if ("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            Audio162291.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores saved state, and then
     * obtains the playlist. It either asks the manager to load it, builds it from resources at
     * once, or waits for a manager operation already in progress. The service is not bound yet;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when the bundle held a pending fetch item or an open dialog. Either case forces a
        // zero age limit on the playlist load below.
        boolean showTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162291_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep whatever id its root
            // declares. If inflate returns nothing, the stub is hidden instead.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is used without a null check, here and in several other methods, so
        // audio_main must contain R.id.recycler.
        this.mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        if (this.mAppNameResId == -1) {
            this.mAppNameResId = AppUtils.getAppNameResId(this);
        }
        // Restores the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            this.mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.mPendingItem != null) {
                showTrackInfo = true;
            } else if (this.mShowingTrackInfo) {
                showTrackInfo = true;
            }
            this.mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.mStatusText = savedInstanceState.getString("StatusText");
            if (this.mStatusText != null) {
                // Re-shows the restored status text, which also sets mStatusText again.
                this.setTrackTitle(this.mStatusText);
            }
            this.mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.mPendingAutoPlay = false;
        // No manager operation is running. Expandable playlists are requested from the manager as
        // a LOAD, whose answer arrives as a broadcast; other playlists are built here at once and
        // shown.
        if (!Audio162291_PlaylistManager.isLoadingOrExpanding(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio162291_track_types, R.array.Audio162291_track_files);
            if (this.mPlaylistExpandable) {
                this.mNeedRefreshAction = true;
                // 86400000 ms is 24 hours, sent as the MAX_AGE_MILLISECS extra of the LOAD
                // request.
                long maxAge = 86400000;
                if (this.mShowingTrackInfo || showTrackInfo) {
                    // When a track info dialog is being restored, zero is sent instead of one day.
                    maxAge = 0;
                }
                Intent intent = new Intent("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.LOAD", null, this, Audio162291_PlaylistManager.class);
                intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.FILENAME", "Audio162291_playlist.json");
                intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given in expandPlaylist; keep the two in step.
                expander.id = "Audio162291/playlist_633473_596844_162291";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio162291_track_files, R.array.Audio162291_track_titles, R.array.Audio162291_track_descriptions, R.array.Audio162291_track_types);
                // Modes come from the preference file, and activityClassName is this class, both
                // set on the builder that addTracks returned before build is called.
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.playlistMode = this.loadShuffleMode();
                withTracks.repeatMode = this.loadRepeatMode();
                withTracks.activityClassName = this.getClass().getName();
                this.mPlaylist = withTracks.build();
                this.refreshList();
            }
        } else {
            // The manager is loading or expanding, and its broadcast brings the playlist. On a fresh
            // start the flags are recomputed; after recreation the restored bundle values are kept.
            if (savedInstanceState == null) {
                this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio162291_track_types, R.array.Audio162291_track_files);
                this.mNeedRefreshAction = this.mPlaylistExpandable;
            }
            if (Audio162291_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.mDisplayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active colour from the toolbar theme instead of
        // from a given colour.
        this.applyThemeColors(-1);
    }

    /**
     * Shows share as an always-visible action when mShareInMenu is set, and keeps the refresh item
     * only when mNeedRefreshAction is set. A refresh animation requested before the menu existed
     * is started here, because startRefreshAnimation could only record the request while
     * mRefreshMenuItem was null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.mShareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.mNeedRefreshAction) {
            this.mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (this.mProgressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an info fetch still in flight and drops the service reference; the unbinding itself
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mPendingTask != null) {
            this.mPendingTask.cancel(true);
            this.mPendingTask = null;
        }
        this.mPendingItem = null;
        this.mAudioService = null;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unknown repeat mode falls back to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = this.loadShuffleMode();
                item = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.loadRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Id 2 builds the track info dialog around a freshly inflated layout, kept in mTrackInfoView
     * for onPrepareDialog and onSaveInstanceState. Id 3 builds an indeterminate progress dialog
     * shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancel clear the flag, so a later recreation does
                        // not reopen the dialog.
                        Audio162291.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio162291.this.mShowingTrackInfo = false;
                    }
                }).create();
                dialog = builder;
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the fetch and forgets the item.
                        // removeDialog(3) discards the cached dialog, so the next showDialog(3)
                        // runs onCreateDialog and onPrepareDialog again and starts a new fetch.
                        if (Audio162291.this.mPendingTask != null) {
                            Audio162291.this.mPendingTask.cancel(true);
                            Audio162291.this.mPendingTask = null;
                            Audio162291.this.mPendingItem = null;
                            Audio162291.this.removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Receives a fetch result. It clears the pending task and item right away, then on the main
     * thread removes progress dialog 3, fills the text fields and shows dialog 2. Artist, album
     * and year are set empty, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.mPendingTask = null;
        this.mPendingItem = null;
        if (this.mHandler != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio162291.this.removeDialog(3);
                    // Compared by reference, so only the very object TrackInfo.empty() returns
                    // here counts as no data; any other instance is formatted.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With item title "A" and song title "B" the dialog title becomes "A",
                            // a blank line, then "B"; an empty song title leaves just "A".
                            Audio162291.this.mTrackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio162291.this.mTrackInfoTitle = item.title;
                        }
                        // One line per fact: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, max listeners,
                        // and bitrate, joined with the platform line separator.
                        Audio162291.this.mTrackInfoShoutcast = (info.status != 0 ? Audio162291.this.getString(R.string.metadata_status_online) : Audio162291.this.getString(R.string.metadata_status_offline)) + newLine + Audio162291.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + Audio162291.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + Audio162291.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + Audio162291.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio162291.this.mTrackInfoTitle = item.title;
                        Audio162291.this.mTrackInfoShoutcast = "";
                    }
                    Audio162291.this.mTrackInfoArtist = "";
                    Audio162291.this.mTrackInfoAlbum = "";
                    Audio162291.this.mTrackInfoYear = "";
                    Audio162291.this.mTrackInfoDescription = item.description;
                    Audio162291.this.mTrackInfoScrollY = 0;
                    Audio162291.this.mShowingTrackInfo = true;
                    Audio162291.this.showDialog(2);
                }
            });
        }
    }

    void removeTimedMessage() {
        mPendingTask = null;
        mPendingItem = null;
    }

    void setTrackInfoText() {
        mTrackInfoScrollY = 0;
    }

    /**
     * Derives the active colour and the inactive colour, then tints the controls. Play, pause,
     * previous, next, title and both time views take the active colour. The shuffle and repeat
     * indicators start with the inactive colour, and updateShuffleIndicator and
     * updateRepeatIndicator later retint them by mode.
     */
    private void applyThemeColors(int actionBarColor) {
        // -1 means no colour was given, so the toolbar theme's foreground colour is used; without
        // that theme attribute the current mActiveColor stays.
        if (actionBarColor == -1) {
            int mediaThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (mediaThemeId != 0) {
                this.mActiveColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, mediaThemeId));
            }
        } else {
            this.mActiveColor = actionBarColor;
        }
        // The inactive colour defaults to the active one and is replaced only when the toolbar
        // theme attribute resolves.
        this.mInactiveColor = this.mActiveColor;
        int inactiveThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeId != 0) {
            this.mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveThemeId), this.mActiveColor);
        }
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.mActiveColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.mActiveColor);
        }
        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.mActiveColor);
        }
    }

    /**
     * Stores the text in mStatusText and shows it, looking the view up lazily. mTrackTitleView
     * also acts as a flag: updateSeekBar copies the service's now-playing text only while it is
     * null, so playTrack and onStop clear it to force that refresh.
     */
    private void setTrackTitle(String titleText) {
        this.mStatusText = titleText;
        if (this.mTrackTitleView == null) {
            this.mTrackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.mTrackTitleView != null) {
            this.mTrackTitleView.setText(titleText);
        }
    }

    /**
     * Looks the view up lazily; onStop does not clear this cache, but the blink runnable and the
     * state receiver reuse it.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.mCurrentTimeView == null) {
            this.mCurrentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.mCurrentTimeView != null) {
            this.mCurrentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as the current-time view, for the total duration text.
     */
    private void setTotalTimeText(String timeText) {
        if (this.mTotalTimeView == null) {
            this.mTotalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.mTotalTimeView != null) {
            this.mTotalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says audio is
     * playing and the service holds this activity's playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlayingNow) {
        boolean playing;
        if (isPlayingNow && this.isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            if (playing) {
                this.mPlayButton.setVisibility(View.GONE);
            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            if (playing) {
                this.mPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent to the service as intents.
     * Previous and next go to the service only while it holds our playlist, and otherwise just
     * move the local selection. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.mAudioService != null) {
                    // The playlist is installed before the play intent, so the service starts from
                    // this screen's list even if it held another one.
                    this.mAudioService.setPlaylist(this.mPlaylist);
                    this.mAudioService.retryCount = 0;
                    Intent startIntent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist;
                    // the player type extra is always 0 here.
                    int trackIndex = 0;
                    if (this.mPlaylist != null) {
                        trackIndex = this.mPlaylist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.example.musicplayer.full.albums.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (this.mAudioService != null) {
                    this.startService(new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.mAudioService != null) {
                    this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist returns true only with mAudioService non-null, which
                // the intent below relies on.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.mAudioService.getPreviousAction(), null, this, this.mAudioService.getClass()));
                } else if (this.mPlaylist != null) {
                    // Nothing is playing from this list, so only the highlighted row moves and the
                    // adapter is redrawn; no sound starts.
                    this.mPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.mAudioService.getSkipAction(), null, this, this.mAudioService.getClass()));
                } else if (this.mPlaylist != null) {
                    this.mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = this.loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
     * to the JSON file afterwards. The manager's current playlist is first seeded with an empty
     * playlist carrying the id, the modes and this class name. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio162291_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162291/playlist_633473_596844_162291";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // Set before the intent is sent; PlaylistManagerReceiver later reads the result back
        // through getCurrentPlaylist.
        Audio162291_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162291_track_files);
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162291_track_titles);
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162291_track_descriptions);
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162291_track_types);
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.FILENAME", "Audio162291_playlist.json");
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Hands mPlaylist to the manager's current-playlist slot, then asks the manager to write it to
     * "Audio162291_playlist.json"; the slot must be set before the SAVE request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.SAVE", null, this, Audio162291_PlaylistManager.class);
        intent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.FILENAME", "Audio162291_playlist.json");
        Audio162291_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise just swaps in mPlaylist. It then scrolls
     * to the row that saveListPosition last stored, defaulting to row 0, and finally handles a
     * pending autoplay if the service is already bound.
     */
    private void refreshList() {
        if (this.mRecyclerView != null) {
            if (this.mRecyclerView.getAdapter() == null) {
                this.mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio162291));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.mPlaylist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.mLayoutManager != null) {
                    this.mLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.mPendingAutoPlay && this.mPlaylist != null && this.mAudioService != null) {
                boolean same = this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND a different
                // playlist). A pause on this same list is left alone; a stopped service, or one
                // paused on another list, starts track 0.
                if (this.mAudioService.isStopped() || this.mAudioService.isPaused() && !same) {
                    this.playTrack(0);
                }
                this.mPendingAutoPlay = false;
            }
        }
    }

    /**
     * Makes position current and starts it through the service. The item is looked up through the
     * adapter, so nothing happens before refreshList has installed one. If the service is not
     * bound, the play intent is also used to bind, and onServiceConnected then refreshes the seek
     * bar; otherwise the refresh happens here.
     */
    private void playTrack(int position) {
        AudioItem item;

        if (this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.mRecyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && this.mAudioService != null) {
            this.mAudioService.setPlaylist(this.mPlaylist);
            this.mAudioService.retryCount = 0;
            this.mAudioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
            startIntent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBar copy the new now-playing
            // text.
            this.mTrackTitleView = null;
            if (!this.mServiceBound) {
                this.mBindRequested = true;
                this.bindService(startIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Syncs the seek bar, the time texts and the buttons with the service. The bar is disabled,
     * and nothing else changes, when the service is missing or holds another playlist. With a
     * loaded track it sets max, progress and total time, and starts the one-second progress
     * updater while playing.
     */
    private void updateSeekBar() {
        boolean playing;
        // Looked up again on every call because onStop clears mSeekBar.
        this.mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.mSeekBar != null) {
            if (this.mAudioService == null || !this.isPlayingCurrentPlaylist()) {
                this.mSeekBar.setEnabled(false);
                return;
            }
            this.mSeekBar.setEnabled(true);
            if (this.mAudioService.isTrackLoaded()) {
                playing = true;
            } else {
                playing = false;
            }
            if (playing) {
                this.mSeekBar.setMax(this.mAudioService.getDuration());
                String title;
                if (this.mTrackTitleView == null) {
                    title = this.mAudioService.getNowPlayingText();
                    this.setTrackTitle(title);
                }
                if (this.mAudioService != null) {
                    int position = this.mAudioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar goes to 0 and the time
                    // shows 0:00. The duration uses the same -1 rule for its text.
                    if (position == -1) {
                        this.mSeekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    } else {
                        this.mSeekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    int duration = this.mAudioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.mAudioService.isPlaying()) {
                        this.mSeekBar.postDelayed(this.mProgressUpdater, 1000L);
                    }
                }
            } else {
                this.mSeekBar.setProgress(0);
            }
            // Replaced on every call. Only user drags act: they seek the service when it holds our
            // playlist, and they always update the time text.
            this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio162291.this.mAudioService != null) {
                        if (Audio162291.this.isPlayingCurrentPlaylist()) {
                            Audio162291.this.mAudioService.seekTo(progress);
                        }
                        Audio162291.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playerActive = false;
            if (this.mAudioService != null && this.mAudioService.isPlaying()) {
                playerActive = true;
            }
            this.updatePlayPauseButtons(playerActive);
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped. Callers that need "playing" also check isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.mAudioService != null && this.mPlaylist != null && this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist());
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, which
     * refreshList scrolls back to. The player state and current track go into the same
     * activity-private preferences, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (this.mLayoutManager != null) {
            int listIndex = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list; row 0 is
            // stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.mPlaylist != null) {
                        editor.putString("playerState", this.mPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared "AudioActivity" preferences file, defaulting to
     * SEQUENTIAL. valueOf either returns a constant or throws on an unknown name, so mode stays
     * null only when prefs is null. Only then do the playlist, service and SEQUENTIAL fallbacks
     * apply.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.mPlaylist != null) {
                mode = this.mPlaylist.playlistMode;
            } else if (this.mAudioService != null) {
                mode = this.mAudioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode, for REPEAT_MODE with OFF as the default; an unknown stored
     * name throws from valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.mPlaylist != null) {
                mode = this.mPlaylist.repeatMode;
            } else if (this.mAudioService != null) {
                mode = this.mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the shuffle mode to both playlists. The activity's playlist is shuffled whenever
     * SHUFFLE is chosen, while the service's copy only under the condition explained below. The
     * mode is then persisted where loadShuffleMode reads it, and toastText, when non-empty, is
     * shown.
     */
    private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String toastText) {
        Playlist otherCopy;
        if (this.mPlaylist != null) {
            this.mPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.mPlaylist.shuffle();
            }
        }
        if (this.mAudioService != null) {
            otherCopy = this.mAudioService.getPlaylist();
        } else {
            otherCopy = null;
        }
        if (otherCopy != null) {
            otherCopy.playlistMode = shuffleMode;
            // avoid shuffling twice: only do it if we are not playing
            // the same playlist that is open in the activity
            boolean alreadyShuffled = false;
            if (this.mPlaylist != null) {
                if (otherCopy.hasSameOrder(this.mPlaylist)) {
                    alreadyShuffled = true;
                }
            }
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && !alreadyShuffled) {
                otherCopy.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The same file and key that loadShuffleMode reads, so the next toggle and the next launch
        // start from this value; commit writes synchronously.
        SharedPreferences prefs = this.getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode into the service and the activity's playlist, updates the indicator,
     * and persists it under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.mAudioService != null) {
            this.mAudioService.setRepeatMode(repeatMode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour and keeps its current drawable; every
     * other mode restores the shuffle icon and tints it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon and ends up
     * tinted with the active colour, because the SRC_IN filter is applied last. OFF and unknown
     * modes get the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is unbound or holds another playlist, so playback
     * started from another screen never changes this one. STATE_CHANGED maps the playback state
     * onto the controls and then redraws the list. The other actions update position, title or
     * error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio162291.this.isPlayingCurrentPlaylist()) {
                if ("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.musicplayer.full.albums.extra.STATE");
                    // The STATE extra must be present and name a PlaybackState constant, otherwise
                    // valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (Audio162291.this.mSeekBar == null) {
                                Audio162291.this.mSeekBar = (SeekBar) Audio162291.this.findViewById(R.id.seekbar);
                            }
                            if (Audio162291.this.mSeekBar != null) {
                                Audio162291.this.mSeekBar.setProgress(0);
                            }
                            Audio162291.this.setCurrentTimeText("0:00");
                            Audio162291.this.updatePlayPauseButtons(false);
                            // Stopped ends the blink and leaves the time visible, as Preparing and
                            // Playing do too.
                            if (Audio162291.this.mBlinker != null && Audio162291.this.mCurrentTimeView != null) {
                                Audio162291.this.mBlinker.stop();
                                Audio162291.this.mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title, except when it already shows the
                            // no_track text.
                            if (Audio162291.this.mStatusText != null && !Audio162291.this.mStatusText.equals(Audio162291.this.getString(R.string.no_track))) {
                                Audio162291.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the now-playing text and the pause button at once, with
                        // the position reset to 0:00 while the track loads.
                        case Preparing:
                            if (Audio162291.this.mAudioService != null) {
                                Audio162291.this.setTrackTitle(Audio162291.this.mAudioService.getNowPlayingText());
                            }
                            Audio162291.this.updatePlayPauseButtons(true);
                            if (Audio162291.this.mBlinker != null && Audio162291.this.mCurrentTimeView != null) {
                                Audio162291.this.mBlinker.stop();
                                Audio162291.this.mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio162291.this.mSeekBar != null) {
                                Audio162291.this.mSeekBar.setProgress(0);
                            }
                            Audio162291.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's max to the new duration and restarts
                            // the one-second progress updater.
                            Audio162291.this.updateSeekBar();
                            Audio162291.this.updatePlayPauseButtons(true);
                            if (Audio162291.this.mBlinker != null && Audio162291.this.mCurrentTimeView != null) {
                                Audio162291.this.mBlinker.stop();
                                Audio162291.this.mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Only Paused starts the blink; the other states stop it.
                        case Paused:
                            Audio162291.this.updatePlayPauseButtons(false);
                            if (Audio162291.this.mBlinker != null) {
                                Audio162291.this.mBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio162291.this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio162291.this.mSeekBar != null) {
                        // Defaults to 0 when the position extra is missing.
                        int position = intent.getIntExtra("com.example.musicplayer.full.albums.extra.SEEK_POSITION", 0);
                        Audio162291.this.mSeekBar.setProgress(position);
                        Audio162291.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.musicplayer.full.albums.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text received while
                    // the service is stopped is blanked, the same rule the Stopped state applies.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio162291.this.getString(R.string.no_track);
                    } else if (Audio162291.this.mAudioService != null && Audio162291.this.mAudioService.getState() == AudioService.PlaybackState.Stopped && Audio162291.this.mStatusText != null && !Audio162291.this.mStatusText.equals(Audio162291.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio162291.this.setTrackTitle(nowPlayingText);
                } else if ("com.example.musicplayer.full.albums.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.musicplayer.full.albums.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.example.musicplayer.full.albums.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Audio162291.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    // Brings the cache item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by mCacheConnection before execute is called; doInBackground reads playlist and
         * service state through it.
         */
        Audio162291 activity;

        /**
         * Runs off the main thread and walks every playlist item; it returns true when any cache
         * state was written. Tracked items that are marked available but whose file is gone, or
         * whose storage is disabled, become unavailable. Queued items resume downloading, and
         * stale PLAYING or STREAMING marks are stopped. The current item gets the service's live
         * state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                // Both CachePolicy flags are read once per run and apply to every item.
                boolean storageAvailable = CachePolicy.isEnabled();
                boolean canDownload = CachePolicy.resumeQueuedDownloads();
                if (activity.mAudioService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // Without the same playlist in the service, every item is compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.mCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                                // With storage disabled, every tracked item still marked available
                                // is marked unavailable, whether or not its file exists.
                                if (cacheItem.available && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    activity.mCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.status;
                                if (canDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    // Only downloadable, non-live items are resumed; the two false
                                    // arguments are the same ones context group 12 passes.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.mCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is written even when the cache service does
                            // not track its uri; a stopped service leaves it as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the availability check runs.
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mCacheService.isTracked(uri) && activity.mCacheService.getItem(uri).available && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.mCacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the default player type, binds AudioService unless bound or already requested, binds
     * the cache service again on every start, and registers the three receivers. Each step is
     * undone in onStop. updateSeekBar at the end uses whatever service reference is held;
     * onServiceConnected calls it again once the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent intent = new Intent("com.example.musicplayer.full.albums.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.musicplayer.full.albums.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether the bind started, and onStop unbinds the cache service only
        // when this flag is true.
        mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                registerReceiver(mAudioReceiver, filter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.full.albums.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                registerReceiver(mRingtoneReceiver, filter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                registerReceiver(mPlaylistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Runs before onStart, which registers the receiver that handles the manager's reply. Only
     * expandable playlists act here: a status of EXPANDED expands again, SAVED reloads from the
     * file with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio162291_PlaylistManager.getStatus(this);
            long maxAgeMillis = 0;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                maxAgeMillis = 86400000;
                Intent playlistIntent = new Intent("com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.LOAD", null, this, Audio162291_PlaylistManager.class);
                playlistIntent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.FILENAME", "Audio162291_playlist.json");
                playlistIntent.putExtra("com.example.musicplayer.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistIntent);
            }
        }
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs every time the screen leaves the foreground, so the list position is always stored
     * before onStop or recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services, unregisters all three receivers, drops cached
     * views and stops the refresh animation. mAudioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistExpandable && !Audio162291_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // A bind still in progress is unbound too, so the next start binds again.
        if (mServiceBound || mBindRequested) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mCacheServiceBound) { unbindService(mCacheConnection); mCacheServiceBound = false; }
        if (mAudioReceiver != null) {
            unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // Dropped so the next setTrackTitle and updateSeekBar look the views up again after the
        // restart.
        mTrackTitleView = null;
        mSeekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * With the refresh item present, shows the progress action view and clears mProgressActive.
     * Without it, only sets mProgressActive, which onCreateOptionsMenu turns into the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.mProgressActive = false;
        } else {
            this.mProgressActive = true;
        }
    }

    /**
     * Restores the refresh item's normal icon and clears any pending animation request.
     */
    private void stopRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, (View) null);
        }
        this.mProgressActive = false;
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the dialog is shown and its scroll view exists; otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.mPendingItem);
        }
        outState.putString("LastBad7Html", this.mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
            View scrollView = this.mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", this.mTrackInfoArtist);
        outState.putString("TrackInfoYear", this.mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.mProgressActive);
        outState.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        outState.putString("StatusText", this.mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Id 2 copies the track info fields into the dialog. Each of artist, album, year, stream
     * status and description shows its heading, divider and text only when non-empty, and a
     * missing title shows track_has_no_title. Id 3 starts the info fetch for mPendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
                    TextView textView = (TextView) this.mTrackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0) {
                            textView.setText(this.mTrackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    View view = this.mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = this.mTrackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.mTrackInfoView.findViewById(R.id.artist_text);
                    if (this.mTrackInfoArtist == null || this.mTrackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.mTrackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    view = this.mTrackInfoView.findViewById(R.id.album_heading);
                    line = this.mTrackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.mTrackInfoView.findViewById(R.id.album_text);
                    if (this.mTrackInfoAlbum == null || this.mTrackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.mTrackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    view = this.mTrackInfoView.findViewById(R.id.year_heading);
                    line = this.mTrackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.mTrackInfoView.findViewById(R.id.year_text);
                    if (this.mTrackInfoYear == null || this.mTrackInfoYear.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.mTrackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    view = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.mTrackInfoShoutcast == null || this.mTrackInfoShoutcast.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.mTrackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    view = this.mTrackInfoView.findViewById(R.id.description_heading);
                    line = this.mTrackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.mTrackInfoView.findViewById(R.id.description_text);
                    if (this.mTrackInfoDescription == null || this.mTrackInfoDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.mTrackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied through post, after the text has been
                            // laid out, and only inside the description branch.
                            final ScrollView scrollView = (ScrollView) this.mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio162291.this.mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Live streams whose url differs from mLastBad7Html fetch stream metadata; a matching
            // url shows the dialog with empty info straight away. Asset items are read from an
            // opened asset descriptor, and other items are fetched by uri. With no pending item an
            // error runnable is posted.
            case 3: {
                final AudioItem pendingItem = this.mPendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isHtmlChanged(pendingItem.uri)) {
                            this.mPendingItem = pendingItem;
                            MetadataTask task = new MetadataTask(new AudioTrackInfoCallback(this, pendingItem));
                            this.mPendingTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            this.showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        this.mPendingItem = pendingItem;
                        TrackInfoListener callback = new AudioTrackDetailsListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetLoadTask t = new AssetLoadTask(callback);
                            this.mPendingTask = t;
                            try {
                                String uri = pendingItem.uri;
                                String folder = this.mPlaylist != null ? this.mPlaylist.folder : null;
                                // With folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; a null or empty folder opens "a.mp3" as is.
                                String actualPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                t.execute(this.getAssets().openFd(actualPath));
                            } catch (IOException e) {
                                // openFd failed, so the pending state is cleared and a fallback
                                // runnable for the item is posted to the main thread in place of
                                // the fetch.
                                e.printStackTrace();
                                this.mPendingTask = null;
                                this.mPendingItem = null;
                                if (this.mHandler != null) {
                                    this.mHandler.post(new AudioTrackInfoFallback(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.mPendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else if (this.mHandler != null) {
                    this.mHandler.post(new AudioTrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Handles refresh, share, the mode submenus, stop and goto_current_track. Items not consumed
     * here go to the superclass, including both shuffle entries, which leave eventConsumed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                eventConsumed = true;
                break;
            case R.id.share:
                // With a loaded track the text is listening_to around the now-playing title,
                // followed by a space and the item's uri when shareable; the no_track title is
                // skipped. Without a loaded track it is built from the playlist's current item. An
                // empty result names the app instead.
                String nowPlayingText = "";
                if (this.mAudioService != null && this.mAudioService.isTrackLoaded()) {
                    String title = this.mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.mPlaylist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.mAppNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                eventConsumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are applied and consumed only when a playlist exists.
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventConsumed = true;
                }
                break;
            case R.id.stop:
                if (this.mAudioService != null) {
                    this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                }
                eventConsumed = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventConsumed = true;
                break;
            default:
                break;
        }
        return eventConsumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * 50 is the request code requestWriteSettingsThenSet passes to the system write-settings
     * screen. If the permission was granted on return, the pending request continues to the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.mPendingRequestCode != -1 && this.mPendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(mPendingRequestCode, mPendingTrackIndex);
                }
            } else {
                this.mPendingRequestCode = -1;
                this.mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True for any non-null url that differs from mLastBad7Html.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(this.mLastBad7Html);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    /**
     * Every entry added uses the row position as its item id and an action number as its group id,
     * which onContextItemSelected decodes. Groups 1, 2 and 3 are ringtone, notification and alarm,
     * 4 is share, and 6 is track info. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(position)) {
            item = this.mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.mRingtoneAllowed && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.mNotificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.mAlarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.mShareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id; -1 positions and
     * unknown groups go to the superclass. The ringtone-type groups first need the write-settings
     * permission and then storage permission. Share builds a text intent, 6 starts the info
     * dialog, 11 to 13 manage downloads, 14 and 15 play, and 16 to 19 pause, stop, rewind or
     * delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventConsumed;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent next;
            AudioItem selectedItem;
            switch (groupId) {
                case 1:
                    if (this.mRingtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(1, position);
                        } else {
                            this.requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.mNotificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(2, position);
                        } else {
                            this.requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.mAlarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(3, position);
                        } else {
                            this.requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (this.mShareAllowed) {
                        if (this.mPlaylist != null) {
                            AudioItem shareItem = this.mPlaylist.getItem(position);
                            if (shareItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.mAppNameResId));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                shareIntent = intent;
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.mPlaylist != null) {
                        final AudioItem infoItem = this.mPlaylist.getItem(position);
                        if (infoItem != null) {
                            // onPrepareDialog case 3 reads mPendingItem to start the fetch, so it
                            // must be set before showDialog.
                            mPendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.mPlaylist != null) {
                        final AudioItem downloadItem = this.mPlaylist.getItem(position);
                        if (downloadItem != null) {
                            // Only downloadable, non-live items are downloaded. A bound cache
                            // service is called directly; otherwise the DOWNLOAD intent starts the
                            // service. Group 11 asks for autoplay and group 12 does not.
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (this.mCacheService != null) {
                                    this.mCacheService.download(downloadItem.uri, false, true);
                                } else {
                                    next = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    next.putExtra("com.example.albums.extra.FROM_URI", downloadItem.uri);
                                    next.putExtra("com.example.albums.extra.AUTOPLAY", true);
                                    this.startService(next);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.mPlaylist != null) {
                        final AudioItem downloadItem = this.mPlaylist.getItem(position);
                        if (downloadItem != null) {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (this.mCacheService != null) {
                                    this.mCacheService.download(downloadItem.uri, false, false);
                                } else {
                                    next = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    next.putExtra("com.example.albums.extra.FROM_URI", downloadItem.uri);
                                    next.putExtra("com.example.albums.extra.AUTOPLAY", false);
                                    this.startService(next);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.mPlaylist != null && this.mCacheService != null) {
                        selectedItem = this.mPlaylist.getItem(position);
                        if (selectedItem != null) {
                            this.mCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    if (this.mAudioService != null && this.mPlaylist != null) {
                        boolean isCurrent;
                        // Groups 16, 17 and 18 act only when the row is the current item of the
                        // playlist the service holds; group 18 alone also resets cache progress
                        // for other rows.
                        if (this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.mAudioService.retryCount = 0;
                            this.mAudioService.setAutoPlay(false);
                            this.startService(new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.mAudioService != null && this.mPlaylist != null) {
                        boolean isCurrent;
                        if (this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.mAudioService.retryCount = 0;
                            this.mAudioService.setAutoPlay(false);
                            this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (this.mAudioService != null && this.mPlaylist != null) {
                        boolean isCurrent;
                        boolean rewound = false;
                        if (this.mPlaylist.isSamePlaylist(this.mAudioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.mAudioService.retryCount = 0;
                            this.mAudioService.setAutoPlay(false);
                            // Rewinding the playing row seeks the player to 0 and resets its
                            // cached progress; a row that is not current only has its cached
                            // progress reset.
                            this.mAudioService.seekTo(0);
                            if (this.mCacheService != null) {
                                this.mCacheService.setProgress(this.mPlaylist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (this.mCacheService != null) {
                            this.mCacheService.setProgress(this.mPlaylist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.mPlaylist != null) {
                        selectedItem = this.mPlaylist.getItem(position);
                        if (selectedItem != null) {
                            if (this.mCacheService != null) {
                                this.mCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                next = new Intent("com.example.albums.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                next.putExtra("com.example.albums.extra.FROM_URI", selectedItem.uri);
                                this.startService(next);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            eventConsumed = true;
        } else {
            eventConsumed = super.onContextItemSelected(item);
        }
        return eventConsumed;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a device without a telephony
     * manager also counts as having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult resumes from there. Any other
     * button, or a cancel, drops the stored request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.mPendingRequestCode = requestCode;
        this.mPendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        Audio162291.this.startActivityForResult(writeSettingsIntent, 50);
                        return;
                    }
                    default:
                        Audio162291.this.mPendingRequestCode = -1;
                        Audio162291.this.mPendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio162291.this.mPendingRequestCode = -1;
                Audio162291.this.mPendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. With the permission
     * already granted, the sound is set now and the request cleared. Otherwise the system prompt
     * is used, after a rationale dialog when Android asks for one. The request code (1, 2 or 3) is
     * passed along so onRequestPermissionsResult can tell the sound type.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        this.mPendingRequestCode = requestCode;
        this.mPendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // mPendingRequestCode still equals the requestCode stored above,
                                // because only the cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio162291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio162291.this.mPendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio162291.this.mPendingRequestCode = -1;
                                Audio162291.this.mPendingTrackIndex = -1;
                                break;
                            default:
                                Audio162291.this.mPendingRequestCode = -1;
                                Audio162291.this.mPendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio162291.this.mPendingRequestCode = -1;
                        Audio162291.this.mPendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.mPendingRequestCode = -1;
            this.mPendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored track, and
     * only when the first result is a grant. The stored request is cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.mPendingRequestCode = -1;
        this.mPendingTrackIndex = -1;
    }

    /**
     * The same listener serves both OK and Cancel, so it tells them apart by the which argument;
     * cancelListener handles back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requires external storage in the "mounted" state, a playlist, a valid index and a non-live
     * item. A TYPE_RINGTONE request also requires a phone. The item, folder and type are then sent
     * to SetRingtoneService, and each failed check shows its own toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.mPlaylist != null) {
                AudioItem item = null;
                if (this.mPlaylist.isValidIndex(trackIndex)) {
                    item = this.mPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds the share text for one item. A title becomes, for example, "Song (LP, Artist, 1999)",
     * where absent parts and their commas are left out and the parentheses are dropped when all
     * three are absent. A shareable uri is then appended after a space. Without a title the uri
     * alone is used, or "" when there is none. A null item also gives "". The result is always
     * wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                if (item.uri == null || item.uri.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Empty or null text is ignored. Otherwise the one Toast is created on first use, and later
     * calls only replace its text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.mToast != null) {
                this.mToast.setText(text);
                this.mToast.show();
            }
        }
    }
}
