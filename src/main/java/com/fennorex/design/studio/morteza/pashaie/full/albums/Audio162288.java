/*
 * Shows one album's tracks in a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist is either built at once from resource arrays or, when
 * those arrays make it expandable, loaded and expanded by Audio162288_PlaylistManager. That
 * service reports back through broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and syncs it with the service. Playback state, position and now-playing text arrive as
 * broadcasts to AudioServiceReceiver, which keeps the seek bar, buttons, title and time blink
 * current. Shuffle and repeat choices are stored in shared preferences and pushed into both this
 * activity's playlist and the service's. Service bindings and receivers are set up in onStart and
 * torn down in onStop, and dialog, title and menu state passes through the saved-instance bundle
 * into onCreate.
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

import com.fennorex.design.studio.morteza.pashaie.full.albums.AudioService.PlaybackState;
import com.fennorex.design.studio.morteza.pashaie.full.albums.CacheItem.CacheItemState;
import com.fennorex.design.studio.morteza.pashaie.full.albums.Playlist.AdvanceReason;
import com.fennorex.design.studio.morteza.pashaie.full.albums.Playlist.LoadMode;
import com.fennorex.design.studio.morteza.pashaie.full.albums.Playlist.PlaylistExpander;
import com.fennorex.design.studio.morteza.pashaie.full.albums.Playlist.PlaylistMode;
import com.fennorex.design.studio.morteza.pashaie.full.albums.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the transport buttons and its list adapter's
 * row-click and context-menu listener. Rows report a position, which is turned into a play request
 * or into context-menu entries whose group id names the action.
 */
public class Audio162288 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * -1 means the app's label id has not been read yet. onCreate reads it once.
     */
    int appNameResId = -1;

    /**
     * The context-menu action (1 ringtone, 2 notification sound, 3 alarm) and the list position
     * that wait while a permission dialog or the system write-settings screen is open. -1 in both
     * means nothing is pending. Each path resets both to -1 when it finishes, is declined or is
     * cancelled.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so STREAM holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Kept only when onToolbarSwatchReady gets a colour other than -1. It is then used as the
     * background of the inflated music controls.
     */
    private int toolbarColor;

    /**
     * One Toast reused by showToast. A quick run of shuffle or repeat messages updates the text of
     * the same toast object rather than building a new one for each.
     */
    private Toast toast = null;

    /**
     * Both values are replaced by applyTheme, which onCreate calls before any control is shown.
     * Primary tints the active buttons, texts and indicators; secondary tints the shuffle and
     * repeat indicators while they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. bindRequested stops onStart and playTrack from calling bindService a second time
     * while a bind is still pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connection to AudioService. Binding happens in onStart, or in playTrack when no bind is
     * active. On connect the activity reconciles its own playlist with the one the service already
     * holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService instance. Every later call in this class goes through this field, so it
            // is assigned before anything else here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set because updateSeekBar only enables and fills the bar
            // when the service is present and playing this playlist.
            updateSeekBar();

            // A service that is already paused on our playlist when we bind starts the time blink
            // straight away, because no STATE_CHANGED broadcast arrives for a state that already
            // holds.
            if (audioService.getState() == PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service already holds a non-empty playlist that isSamePlaylist accepts, the
            // activity adopts the service's instance so its current index and player state match
            // playback. When the service holds nothing, this activity's playlist is handed over. A
            // different non-empty playlist is left alone, so binding never interrupts another
            // album.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicesPlaylist = audioService.getPlaylist();
                if (servicesPlaylist != null && servicesPlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicesPlaylist)) {
                        currentPlaylist = servicesPlaylist;
                        // Each hand-off to the service here also resets retryCount to 0 and turns
                        // auto-play off.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicesPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A reload requested before the service connected is carried out now that both the
                // playlist and the service exist. It plays the first track and then clears the
                // flag so it runs once.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences after connecting, since the
            // service may have changed what the playlist shows.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService. On each connect it opens this activity's cache file and
     * starts one CacheRefreshTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is opened before the refresh task starts because the task queries the
            // cache service about every track.
            cacheService.openCacheFile("Audio162288_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads currentPlaylist, cacheService and audioService through this reference
            // from its background thread. It is set before execute so doInBackground never sees a
            // null activity.
            cacheRefreshTask.activity = Audio162288.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * The controller calls this runnable on each tick. Each call shows or hides the current-time
     * text and flips blinkVisible. Starting with blinkVisible false, the first tick hides the time
     * and the second shows it again. It runs only while playback of this playlist is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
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

    /**
     * The playlist this activity shows. It is built from resources in onCreate, replaced by the
     * service's own instance when both are the same playlist, or replaced by the playlist that
     * PlaylistManagerReceiver takes from Audio162288_PlaylistManager.
     */
    private Playlist currentPlaylist;

    /**
     * Worked out from the track type and file arrays. When true, the playlist comes from the
     * manager service, the refresh action stays in the menu, onStop saves the playlist and
     * onRestart reloads or re-expands it. Kept across rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point at which both playlist and service exist starts track 0.
     * onServiceConnected and refreshList each clear it after acting.
     */
    private boolean reloadPending;

    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and titleView so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheBinding cacheBinding;

    /**
     * These choose which context-menu entries exist for a row. onContextItemSelected checks the
     * same flags again before acting, so a stale menu cannot trigger a disabled action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * then shows the spinner. The value is saved in the bundle so a spinner that was pending
     * survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The refresh menu item while it exists, or null. showRefreshProgress and hideRefreshProgress
     * swap its action view between the spinner layout and nothing.
     */
    private MenuItem refreshItem;

    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity. Track-info results and fallbacks are posted
     * through it so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent counts as reachable only when the shared checker accepts this activity for
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the bundle state and then picks
     * one of three ways to get a playlist. If the manager service is already busy, nothing new is
     * started. If the playlist is expandable, an asynchronous load is started. Otherwise the
     * playlist is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio162288_activity_title);
        ViewStub controlViews = (ViewStub) findViewById(R.id.music_controls);
        if (controlViews != null) {
            controlViews.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own
            // layout instead of taking the stub's id.
            controlViews.setInflatedId(-1);
            if (controlViews.inflate() == null) {
                controlViews.setVisibility(View.GONE);
            }
        }

        // The buttons are inside the layout the stub inflated just above, so they are looked up
        // only after the inflation.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is cast and configured without a null check, so the layout must
        // contain it. Fixed size lets the list skip relayout when only the rows' contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource id is read only once per instance and is later used for share
        // text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // These keys are the ones onSaveInstanceState writes. A pending track-info request or an
        // open info dialog sets gettingTrackInfo, which later forces a zero max age on the
        // playlist load.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text is shown again at once so the title does not flash empty after
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        reloadPending = false;

        // A load or expansion still running in the manager service, for example after rotation, is
        // not started again. Its result arrives through PlaylistManagerReceiver. On a fresh start
        // the expandable flag is still worked out so the refresh action appears.
        if (Audio162288_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio162288_track_types,
                                R.array.Audio162288_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a plain load does not.
            if (Audio162288_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio162288_track_types,
                            R.array.Audio162288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal maximum age is 86,400,000 ms, which is 24 hours. When the track-info
                // dialog was open or being fetched before the restore, 0 is passed instead.
                long maxAgeMillis =
                        !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built from the four resource arrays right here,
                // using the same id string that expandPlaylist uses, and the stored shuffle and
                // repeat modes.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio162288/playlist_633473_596844_162288";
                expander = expander
                        .addTracks(
                                this,
                                R.array.Audio162288_track_files,
                                R.array.Audio162288_track_titles,
                                R.array.Audio162288_track_descriptions,
                                R.array.Audio162288_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                currentPlaylist = expander.build();

                // Installs or updates the list adapter for the playlist just built.
                refreshList();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation  = display.getRotation();
        }

        // -1 tells applyTheme to read the foreground colour from the toolbar theme, because no
        // swatch colour has arrived yet.
        applyTheme(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A toolbar colour of -1 means none was found, so the control background is left unchanged.
     * The title colour is always passed on, and applyTheme treats -1 there as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(titleTextColor);
    }

    /**
     * Picks the primary colour from the parameter or the toolbar theme. It then takes the
     * secondary colour as the theme's inactive shade of the primary colour and tints each control.
     * When titleTextColor is -1 and the theme attribute resolves to 0, the primary colour keeps
     * its earlier value.
     */
    private void applyTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = titleTextColor;
        }

        // Secondary starts equal to primary so that, without a toolbar theme, the indicators in
        // the off state look the same as the active controls.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

         view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than maxAge
     * milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent callIntent = new Intent(
                "com.example.player.Audio162288.PlaylistManager.action.LOAD",
                null,
                this,
                Audio162288_PlaylistManager.class);
        callIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio162288_playlist.json");
        callIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(callIntent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and to save the
     * result. A track-less playlist carrying the id and modes is placed in the manager's static
     * slot before the EXPAND intent is sent. PLAYLIST_EXPANDED later reads the filled playlist
     * back from that slot with getCurrentPlaylist. The spinner stays until that broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent callIntent = new Intent(
                "com.example.player.Audio162288.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162288_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio162288/playlist_633473_596844_162288";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio162288_PlaylistManager.setCurrentPlaylist(expander
                .build());
        callIntent.putExtra(
                "com.example.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162288_track_files);
        callIntent.putExtra(
                "com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162288_track_titles);
        callIntent.putExtra(
                "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162288_track_descriptions);
        callIntent.putExtra(
                "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162288_track_types);
        callIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio162288_playlist.json");
        callIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(callIntent);
        showRefreshProgress();
    }

    /**
     * statusText is recorded even when the title view is missing, so onSaveInstanceState still
     * saves the latest text and onCreate can restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds share text for one item: its title, then any of artist, album and year in
     * parentheses, separated by commas, then the uri if the item can share it. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item with no title uses
     * its uri alone. The result is always formatted through the listening_to string.
     */
    private String listeningText(AudioItem item) {
        String st = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                st = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    st += " (";
                    if (haveArtist) {
                        st += artist;
                        if (haveAlbum) {
                            st += ", " + album;
                        }
                        if (haveYear) {
                            st += ", " + year;
                        }
                    } else if (haveAlbum) {
                        st += album;
                        if (haveYear) {
                            st += ", " + year;
                        }
                    } else if (haveYear) {
                        st += year;
                    }
                    st += ")";
                }
                if (item.hasShareableUri()) {
                    if (st.length() > 0) {
                        st += " ";
                    }
                    st += item.uri;
                }
            } else {
                String data = item.uri;
                if (data != null && data.length() > 0) {
                    st = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, st);
    }

    /**
     * The pause button appears only when pause is asked for and the service is on this activity's
     * playlist. When the service plays another album, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean wantPause) {
        boolean pause = wantPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to this activity's playlist, to the indicator and to
     * the stored preference, then shows the message if one is given. Menu selections pass null, so
     * they change the mode without a toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Written under the key that getRepeatMode reads first, so the choice outlasts the
        // activity. commit writes synchronously before the toast is shown.
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, shuffling where needed,
     * then updates the indicator, the preference and the toast. The service playlist is shuffled
     * only when its order differs from the activity's. If the service holds the very instance this
     * activity adopted on connect, it was already shuffled just above and is not shuffled a second
     * time.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicesPlaylist = null;
        if (audioService != null) {
            servicesPlaylist = audioService.getPlaylist();
        }
        if (servicesPlaylist != null) {
            servicesPlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                boolean shuffle = true;
                if (currentPlaylist != null) {
                    shuffle = !servicesPlaylist.hasSameOrder(currentPlaylist);
                }
                if (shuffle) {
                    servicesPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to skip the toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set. SEQUENTIAL and any
     * other mode reset the shuffle icon with the inactive colour.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins and defaults to OFF when it is absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, the
     * service and OFF are tried only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, defaulting to SEQUENTIAL, then the
     * playlist, the service and finally SEQUENTIAL when there are no preferences.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Moves the playlist cursor to trackIndex and, if the adapter has an item there and the
     * service is bound, gives the service this playlist and sends a play intent for that index.
     * Nothing is sent when the index has no adapter item or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar refresh the title from the
                // service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * If the options menu is not built yet, the request is remembered in startProgressWhenReady
     * for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks external storage, the playlist, the item, live-stream status and telephony in that
     * order. Each failed check shows its own toast. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type. A live stream is refused
     * for every type; a device without phone service is refused only for the ringtone type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service is present and holds a playlist that isSamePlaylist matches with
     * this activity's. Most controls and broadcasts are acted on only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play gives the service this playlist and starts from its current index, or from 0 when there
     * is no playlist. Previous and next go to the service only while it plays this playlist.
     * Otherwise they just move the playlist cursor and redraw the list, so the highlighted row
     * changes without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getSkipAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.moveToNext(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                    // indicator's look.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(
                                PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(
                                PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each entry stores the action in its group id (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info) and the row position in its item id. onContextItemSelected decodes both. An
     * invalid position adds nothing, so no menu entries appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, so Wi-Fi-only devices never offer
                // it.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position. For example, Share
     * on row 5 arrives as group 4, id 5. An item id of -1 and any unknown group go to the
     * superclass, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm need permission to write system
                        // settings. Without it, requestWriteSettings opens the system screen, and
                        // onActivityResult resumes through setAudioAs.
                        if (canWriteSettings()) {
                            setAudioAs(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }}
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }}
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }}
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent sharingIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(position);
                            if (selectedItem != null) {
                                shareText = listeningText(selectedItem);
                                // Falls back to a message built from the app name when the item
                                // produced no text.
                                if (shareText.length() == 0) {
                                      shareText = getString(
                                              R.string.listening_to,
                                              AppUtils.getAppName(this, appNameResId));
                                  }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Stores the row's item, then opens managed dialog 3, the progress dialog.
                // onPrepareDialog for id 3 starts the metadata fetch using pendingTrackItem.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null) {
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with auto-play. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent starts the cache service. Items that are not downloadable, and
                // live streams, are skipped.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.example.albums.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.albums.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.example.albums.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Same as the auto-play download but with auto-play off, both in the direct call
                // and in the intent extra.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.example.albums.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.albums.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.example.albums.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing, so a stale menu on another row does nothing.
                case 16:
                    if (audioService != null &&
                            currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSamePlaylist(servicePlaylist) &&
                                currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSamePlaylist(servicePlaylist) &&
                                currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the service to 0 when the row is the track now playing. In either
                // case the cached progress for that uri goes back to 0 when the cache service is
                // bound, and the list is redrawn only when something changed.
                case 18:
                    if (audioService != null &&
                            currentPlaylist != null) {
                        boolean refreshNeeded = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSamePlaylist(servicePlaylist) &&
                                currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        currentPlaylist.getUri(position), 0);
                            }
                            refreshNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.albums.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.albums.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns true when no TelephonyManager is available. Otherwise it is true unless the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Negative positions, which come from rows no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Keeps the share action on the toolbar with its icon, or removes it. The refresh item is kept
     * only for expandable playlists, and a spinner requested earlier is shown on it now. The final
     * call uses the superclass overload taking the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem;
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    menuItem =
                        shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem =
                        shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem menuItem = null;
                RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track-info flow keeps its state in the fields below. pendingTrackItem is the item
     * waiting for metadata, trackInfoTask is the running fetch, showingTrackInfo marks the info
     * dialog as open, and the string fields are its contents. All of them except the task and view
     * go into the bundle so the dialog can be rebuilt after rotation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;

    /**
     * A live-stream uri equal to this value skips the metadata request. Declared volatile so reads
     * on any thread see the latest write, and saved in the bundle.
     */
    volatile String lastBad7Html;

    /**
     * Ends a fetch and fills the info dialog. The task state is cleared at once, while dialog work
     * is posted to the handler. Example: item title "Radio" and song title "Now" give a title of
     * "Radio", two line breaks, then "Now". Null or empty info gives just the item title and no
     * stream section.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (info != null &&
                            info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, separated by the platform line
                        // separator.
                        trackInfoShoutcast =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineBreak +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections. The description comes from the item and the scroll goes back to
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Clears the pending fetch without showing any dialog.
     */
    void setContentTitle() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Below API 23 the write-settings permission counts as granted, so only Marshmallow and later
     * ask.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets the chosen item as a sound once storage permission is granted, or asks for it. The
     * request code is the action type, 1, 2 or 3, so onRequestPermissionsResult can map it back to
     * a ringtone type. When rationale should be shown, a dialog asks first and declining or
     * cancelling clears the pending action.
     */
    private void setAudioAs(final int type, final int position) {

        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio162288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the action runs now and the pending values are
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the pending action and asks the user to open the write-settings screen. Request code
     * 50 is matched in onActivityResult, which resumes the action if the permission was granted.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, and tells them apart by the which argument.
     * Dismissing the dialog any other way calls the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: id 3 is the indeterminate progress dialog shown while metadata loads, and
     * id 2 is the track-info dialog. Each is built once and reused until removeDialog, and
     * onPrepareDialog refreshes it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item. If no fetch is running, the dialog is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface cancelDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                        return;
                    }
                });
                break;
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so it is not reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog  = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, fills the title and shows each of the artist, album, year, stream and description
     * sections only when its text is non-empty, hiding the heading, divider and text together
     * otherwise. For id 3, starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out; an
                            // earlier scroll would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use a metadata task keyed by uri. Assets are read through an asset file
            // descriptor, and anything else through a remote info task. Each task reports to a
            // callback that ends in showTrackInfo.
            final AudioItem finalItem = pendingTrackItem;
            if (finalItem != null) {
                if (finalItem.type.isLiveStream()) {
                    boolean differentHtml = isNewHtml(finalItem.uri);
                    // A live stream whose uri equals lastBad7Html skips the network request and shows
                    // the dialog with empty info.
                    if (differentHtml) {
                        pendingTrackItem = finalItem;
                        final TrackInfoTask.TrackInfoCallback callback = new Audio162288_TrackInfoCallback(this, finalItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(finalItem.uri);
                    } else {
                        showTrackInfo(finalItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = finalItem;
                    final TrackInfoListener callback = new Audio162288_TrackDetailsListener(this, finalItem);
                    if (finalItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Builds the asset path from the playlist folder and the uri. Folder
                            // "audio" with uri "a.mp3" gives "audio/a.mp3"; an empty or null
                            // folder uses the uri alone.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String fileName = finalItem.uri;
                            if (folder != null && folder.equals("")) {
                                folder = null;
                            }
                            if (folder != null) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio162288_TrackInfoFallback(this, finalItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(finalItem.uri);
                    }
                }
            } else {
                // With no pending item, for example when the dialog reopens after the item was
                // lost, an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio162288_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBad7Html. A null uri is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Request codes 1 to 3 are the action types that setAudioAs used. A grant runs setAsSound for
     * pendingPosition; a denial does nothing. The pending values are cleared in every case, so a
     * later result cannot replay an old action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private int lastRotation = -1;

    /**
     * After the write-settings screen, the pending action is resumed through setAudioAs, which may
     * then still ask for storage permission. If the permission is still missing, the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setAudioAs(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current track. refreshList scrolls back to that row.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After a restart, an expandable playlist is refreshed from the manager's stored status. A
     * status of EXPANDED expands again, and SAVED reloads the saved file with a 24-hour maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio162288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refresh saves the list position before expanding so the list returns to the same place.
     * Shuffle items report not handled, so the superclass also sees them, and repeat items do so
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
       switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
                break;

            case R.id.share:
                // Sharing prefers the service's now-playing text, unless it is the "no track"
                // text, plus the current item's shareable uri. Without a loaded track it uses the
                // playlist's current item, and finally a message with the app name.
                String shareText = "";
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            AudioItem currentItem = currentPlaylist.getCurrentItem();
                            shareText = listeningText(currentItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
        }
        // Any item not handled here falls through to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track on each pause, so refreshList can restore them
        // even if the activity is destroyed later.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is open.
     * Otherwise the last stored offset is not written, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service once, binds the cache service, and registers receivers for playback,
     * ringtone and playlist-manager broadcasts. Each receiver is created only if the field is
     * null, so a second onStart without onStop does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.example.player.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so onStop unbinds only when the bind
        // was accepted.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.full.albums.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio162288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar now in case the service is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds both services and unregisters the receivers. Cached views
     * are dropped and the spinner hidden so the next onStart starts fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio162288_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any metadata fetch so its callback does not show a dialog for a finished activity,
     * then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Puts the current playlist in the manager's static slot before sending SAVE, so the manager
     * writes this playlist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent callIntent = new Intent(
                "com.example.player.Audio162288.PlaylistManager.action.SAVE",
                null,
                this,
                Audio162288_PlaylistManager.class);
        callIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio162288_playlist.json");
        Audio162288_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(callIntent);
    }

    private AudioServiceReceiver audioServiceReceiver;

    private String statusText;

    /**
     * Ignores every broadcast unless the service plays this activity's playlist, so another
     * album's playback never changes these controls. The state name is parsed with
     * PlaybackState.valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlayingPlaylist()) {
                String action = intent.getAction();
                if ("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.example.musicplayer.full.albums.extra.STATE");
                    switch (PlaybackState.valueOf(status)) {
                        // Playing and preparing stop the blink and force the time visible.
                        // Preparing also resets the bar and time to 0:00 and shows the new
                        // now-playing text. Paused starts the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null &&
                                    currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null &&
                                    currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null &&
                                    currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already shows the "no track"
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so the current track's marker follows
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar is cached, which is after
                    // updateSeekBar has run since the last onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.musicplayer.full.albums.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.example.musicplayer.full.albums.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. While the service is stopped and a
                    // real title is shown, new text is blanked, so a stopped player keeps an empty
                    // title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.musicplayer.full.albums.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a null message leaves
                    // the title as it was.
                    String message = intent.getStringExtra("com.example.musicplayer.full.albums.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private CacheRefreshTask cacheRefreshTask;

    /**
     * Copies the service position to the bar and time, and reposts itself every 1000 ms while the
     * service is playing, so updates stop on their own once playback stops. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is enabled only while the service plays this playlist. For a loaded track its
     * maximum is the duration, the position and total time are filled in, and the 1-second updater
     * starts when playing. Dragging seeks the service only if it still plays this playlist, though
     * the time text follows the drag either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if  (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's actual playing state each time
                // the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or gives the
     * existing adapter the new playlist. It then scrolls to the row savePreferences stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio162288));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending reload plays track 0 when the service is stopped, or when it is paused on
            // a different playlist; && binds tighter than ||. The flag is cleared either way.
            if (reloadPending && currentPlaylist != null && audioService != null) {
                boolean differentPlaylist =
                        !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && differentPlaylist) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
                reloadPending = false;
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.musicplayer.full.albums.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. Loaded or expanded playlists replace currentPlaylist with the
     * stored modes, are synced with the service and redraw the list. Not-loaded starts an
     * expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, because the check compares the
                // service's playlist with the old one. A service with no playlist also counts as a
                // match.
                boolean servicePlaysCorrectFile = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        servicePlaysCorrectFile = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio162288_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncPlaylists(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again at once through the manager.
                    savePlaylist();
                    if (servicePlaysCorrectFile) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // The blink restarts if the service is paused on this playlist, since no
                    // STATE_CHANGED broadcast comes for a pause that already holds.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaysCorrectFile = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        servicePlaysCorrectFile = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio162288_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncPlaylists(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaysCorrectFile) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.player.Audio162288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the given playlist the service's, keeping the track being played. If the service plays
     * an identical playlist, only the player state is copied. If it plays one that isSamePlaylist
     * rejects, the method returns without touching the service. Otherwise the service's current
     * item is looked up in the new playlist: first at the service's index, then by item, then by
     * uri. Example: service index 3 holding item X, which is now at index 7, sets index 7.
     */
    private void syncPlaylists(Playlist standInPlaylist) {
        if (audioService != null && standInPlaylist != null) {
            Playlist realPlaylist = audioService.getPlaylist();
            if (realPlaylist != null) {
                // Comparison state is prepared before isIdenticalTo and isSamePlaylist are called.
                Playlist.prepareComparison();
                if (!realPlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!realPlaylist.isSamePlaylist(standInPlaylist)) {
                        return;
                    }
                    int index = realPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(realPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = standInPlaylist.indexOf(item);
                            if (index == -1) {
                                index = standInPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index of -1 (item not found) leaves the playlist's own current index
                    // unchanged.
                    if (standInPlaylist.isValidIndex(index)) {
                        standInPlaylist.setCurrentIndex(index);
                    }
                }
                standInPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(standInPlaylist);
            audioService.retryCount = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs off the main thread to reconcile cache entries with the playlist. It marks entries
     * unavailable when caching is off or the file is gone, resumes queued downloads, moves stale
     * PLAYING or STREAMING entries to STOPPED and sets the current track's status from the
     * service. It returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {
        Audio162288 activity;

        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.currentPlaylist != null &&
                activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isEnabled();
                boolean resumeQueuedDownloads = CachePolicy.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    boolean playlistPlaying =
                            activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item. In that case currentItemMatch does not affect the result,
                    // because the stop branch already fires on !playlistPlaying.
                    AudioItem currentItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean available = cacheItem.available;
                                if (available) {
                                    // A cached file stays available only while caching is on and the file exists
                                    boolean deleteIt = true;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                deleteIt = false;
                                            }
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItemState status = cacheItem.status;
                                // Queued downloads resume only when the cache policy allows it,
                                // and only for downloadable items that are not live streams.
                                if (resumeQueuedDownloads &&
                                        status == CacheItemState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(
                                                    item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItemState.PLAYING ||
                                            status == CacheItemState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is reset to STOPPED.
                                    if (!playlistPlaying || !currentItemMatch) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's row takes STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, or PAUSED while it is paused; a
                            // stopped service leaves the status unchanged.
                            if (playlistPlaying) {
                                if (currentItemMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItemState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItemState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is checked, since no playing
                    // state can be read.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean available = cacheItem.available;
                                if (available) {
                                    boolean deleteIt = true;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                deleteIt = false;
                                            }
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    if (activity.cacheService == null) {

                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() &&
                    changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {

        }
    }
}
