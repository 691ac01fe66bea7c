/*
 * Shows a list of audio tracks with a playback control strip, and drives playback by sending
 * intents to a bound AudioService while reading its state back from broadcasts. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio162262_PlaylistManager, whose results arrive through PlaylistManagerReceiver. A second
 * bound service, AudioCacheService, tracks downloaded files, and each time it connects a
 * background task reconciles its entries with the playlist. Bindings and receivers are set up in
 * onStart and released in onStop, so audioService and audioCacheService may be null at many points
 * and most paths check them. Context menu entries share a track, show track info fetched by async
 * tasks, or set a track as a ringtone, notification or alarm sound once write-settings and storage
 * permissions allow it.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * Acts as the click listener for every control button and as the row-click and context-menu
 * listener that AudioListAdapter calls back. The adapter is created in refreshList with this
 * activity passed for all three listener roles.
 */
public class Audio162262 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private int toolbarColor;
    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing it starts the fetch.
     * DIALOG_TRACK_INFO opens only after that fetch has ended through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult, where
     * each picks the RingtoneManager type that setAsSound receives. They are also stored in
     * pendingRequestCode while a settings screen or confirm dialog is between the menu choice and
     * the request.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult. It differs from the permission codes 1 to 3, which come back through
     * onRequestPermissionsResult instead.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Last text handed to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and it is compared against the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    private static boolean firstLaunch = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * is its only use here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set only when playbackConnection connects and cleared in onDestroy. Unbinding in onStop does
     * not clear it, so code between onStop and onDestroy can still see the old reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds what bindService returned in onStart and is set again on connection. It gates
     * unbindService in onStop so an unbound connection is never released.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new sync task is created on every cache-service connection; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, so both skip their work while it is still null.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track info dialog. showTrackInfo fills them, and they are
     * saved and restored with instance state so a recreated activity can refill the reopened
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null from the menu choice until showTrackInfo
     * or a failure path clears it, and it is saved as a Parcelable so onCreate knows a fetch was
     * under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The single running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when a result or failure arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewTrackInfo skips a new
     * fetch for that uri. It is volatile so a write from whichever thread runs the fetch callback
     * is visible to the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides whether
     * onCreate loads from the saved file, and whether onRestart and onStop talk to the manager at
     * all.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next refreshList or playback-service connection starts track 0 and then
     * clears the flag. onCreate always resets it to false.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the menu
     * drops it. startRefreshAnimation and stopRefreshAnimation only touch the menu through this
     * reference.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
     * the spinner later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both ways of closing the dialog
     * clear it, and it is saved so onCreate can tell the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's in PlaylistManagerReceiver, after which the activity
     * and the service share one object.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;

    /**
     * Views looked up lazily by the setters below. onStop nulls trackTitle and seekBar so they are
     * found again after a restart; updateSeekBar also takes a null trackTitle as its cue to reload
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrent, timeTotal, trackTitle;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * Carries a ringtone, notification or alarm request through the confirm dialog, the settings
     * screen and the permission prompt. -1 in either field means nothing is pending, and every
     * ending path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the current toast.
     */
    private Toast toast = null;
    /**
     * Tints for the control strip. Both start equal until applyToolbarColor derives them from the
     * toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareInMenu = true;
    // Whether the next blink step shows the current time
    private boolean blinkOn = false;
    /**
     * Built as a field initializer, so it uses the looper of the thread that creates the activity.
     * Fetch callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The header and the track info entry need an item; without one the header falls back to a
        // fixed title and no info entry is added.
        if(item != null) {
            contextmenu.setHeaderTitle(item.title);
            contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Devices without a phone radio get no ringtone entry.
        if(ringtoneAllowed && hasTelephony()) {
            contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for an item. A null item gives an empty label, and an item without a
     * title falls back to its uri alone. With a title, any of artist, album and year present are
     * appended in that order inside parentheses, and a shareable uri follows after a space. The
     * result is always passed through the listening_to format string.
     */
    private String formatTrackLabel(AudioItem item) {
        String displayItem = "";
        if(item != null) {
            displayItem = item.title;
            if(displayItem == null || displayItem.length() <= 0) {
                if(item.uri != null && item.uri.length() > 0) {
                    displayItem = item.uri;
                } else {
                    displayItem = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" it gives "Song (B)".
                if(haveArtist || haveAlbum || haveYear) {
                    displayItem = displayItem + " (";
                    if(haveArtist) {
                        displayItem = displayItem + artist;
                        if (haveAlbum) {
                            displayItem = displayItem + ", " + album;
                        }
                        if (haveYear) {
                            displayItem = displayItem + ", " + year;
                        }
                    } else if (haveAlbum) {
                        displayItem = displayItem + album;
                        if (haveYear) {
                            displayItem = displayItem + ", " + year;
                        }
                    } else if (haveYear) {
                        displayItem = displayItem + year;
                    }
                    displayItem = displayItem + ")";
                }

                // The uri is appended only on this titled path; an untitled item already uses its
                // uri as the whole label.
                if(item.hasShareableUri() ) {
                    if(displayItem.length() > 0) {
                        displayItem = displayItem + " ";
                    }
                    displayItem = displayItem + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayItem);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the request, then either acts at once or asks for WRITE_EXTERNAL_STORAGE. If the user
     * has declined before, a confirm dialog explains first and its OK button issues the request;
     * otherwise the request goes out directly. A granted result later arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex rather than a parameter.
     */
    private void requestStoragePermission(int requestCodePermission, int aTrackIndex) {
        pendingRequestCode = requestCodePermission;
        pendingTrackIndex = aTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code rather than the parameter, because
                                        // the dialog answer arrives after this method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio162262.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCodePermission);
            }
        } else {
            // Permission is already granted
            switch (requestCodePermission) {
                case PERMISSIONS_REQUEST_SET_RINGTONE: {
                    setAsSound(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsSound(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                    setAsSound(aTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCodee, int resultCode, Intent data) {
        if(requestCodee == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCodee, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.musicplayer.full.albums.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // If the service holds this playlist, it moves the track itself. Otherwise only
                // the local playlist index moves, and the list is redrawn so the highlighted row
                // follows.
                if(isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        boolean handled = true;
        // Item ids are row positions, so AdapterView.INVALID_POSITION (-1) means no row; that case
        // is passed straight to super.
        if(menuitem.getItemId() != AdapterView.INVALID_POSITION) {
            int position = menuitem.getItemId();
            AudioItem item;
            Intent share;
            switch(menuitem.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4: {
                    share = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                // formatTrackLabel wraps its text in listening_to, and the
                                // app-name label is used if it still comes back empty.
                                String trackLabel = formatTrackLabel(item);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist == null) {
                        break;
                    }
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Only records the item and shows the progress dialog; the fetch itself
                        // starts in onPrepareDialog, which reads gettingTrackInfoItem.
                        gettingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Live streams and items that are not downloadable are skipped without
                            // a message.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    // With the cache service unbound, the same download is
                                    // requested by starting the service with its uri and autoplay
                                    // flag as extras, mirroring the download arguments used above.
                                    Intent intent = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.albums.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.example.albums.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.example.albums.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.albums.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.example.albums.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if(item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                case 16: {
                    boolean isPlaying = false;
                    // Pause acts only when this row is the current track of the playlist the
                    // service holds; any other row is ignored.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaying = playlist.isCurrentIndex(position);
                    }
                    if(isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean isPlaying = false;
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaying = playlist.isCurrentIndex(position);
                    }
                    if(isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if(audioService != null && playlist != null) {
                        boolean listChanged;
                        // For the service's current track, playback is also sought to 0. For other
                        // rows only the stored cache progress is reset, and with no cache service
                        // bound nothing changes and the list is not redrawn.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if(listChanged)  {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                                // Deleted through the bound service; the break skips the intent
                                // fallback below.
                                break;
                            }
                            Intent intent = new Intent("com.example.albums.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.albums.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuitem);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162262_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so later
            // findViewById(R.id.music_controls) calls in onToolbarSwatchReady find the inflated
            // layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes don't change the RecyclerView's own size, so it can skip re-measuring itself
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when a fetch was in progress or the info dialog was open at save time; a load
        // started below then passes a maximum age of 0 instead of one day.
        boolean thisTrackInfoLoading = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) {
                thisTrackInfoLoading = true;
            } else {
                thisTrackInfoLoading = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null) {
                setTrackTitle( statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistLoad = false;
        long maxAgeMillis;

        // When the manager is idle, the playlist is either loaded from its saved file or built
        // here. When it is busy, this instance only waits for its broadcast.
        if(!Audio162262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio162262_track_types, R.array.Audio162262_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || thisTrackInfoLoading) {
                    maxAgeMillis = 0;
                }
                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // playlistManagerReceiver.
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio162262/playlist_633473_596844_162262";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio162262_track_files, R.array.Audio162262_track_titles, R.array.Audio162262_track_descriptions, R.array.Audio162262_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playlistMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                // The built playlist takes its shuffle and repeat modes from preferences, so a
                // restart keeps the user's choice.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed from resources; with saved state
                // they were already read from the bundle above.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio162262_track_types, R.array.Audio162262_track_files);
            }
            if(Audio162262_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation only sets a flag here, because the options menu does not
                // exist yet; onCreateOptionsMenu starts the spinner.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the colors from the toolbar theme.
        applyToolbarColor( -1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Audio162262.this.infoTask != null) {
                            Audio162262.this.infoTask.cancel(true);
                            Audio162262.this.infoTask = null;
                            Audio162262.this.gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = null;
        if(shareInMenu) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = true;
        switch(menuitem.getItemId()) {
            case R.id.share: {
                String trackLabel = "";
                if(audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.hasShareableUri()) {
                        if(trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + item.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        trackLabel = formatTrackLabel(item);
                    }
                }
                // With nothing to name, the app's label is shared.
                if(trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(share);
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position and track state before expanding replaces the
                // playlist.
                savePrefs();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if(playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
            }
        }
        // super is consulted only for items this switch did not fully handle.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                TextView artistText;
                View artistHeading;
                View artistLine;
                TextView albumText;
                View albumHeading;
                View albumLine;
                TextView yearText;
                View yearHeading;
                View yearLine;
                TextView shoutcastText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView descriptionText;
                View descriptionHeading;
                View descriptionLine;
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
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
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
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
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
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
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }


                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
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
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }


                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting the scroll defers it until the view has been laid out, and
                        // restores the offset saved across recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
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
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            if(id == DIALOG_GETTING_TRACK_INFO) {
                // Captured as final so the callbacks below can use it after gettingTrackInfoItem
                // is cleared.
                final AudioItem item = gettingTrackInfoItem;
                if(item != null) {
                    TrackInfoListener infoListener;
                    if (item.type.isLiveStream()) {
                        // When the last metadata fetch for this uri returned null, it is not
                        // fetched again. The dialog opens straight away with
                        // TrackInfo.empty(), which shows only the title and description.
                        if (isNewTrackInfo(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.TrackInfoCallback metadataListener = new TrackInfoTask.TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo shoutcastInfo) {
                                    if (shoutcastInfo == null) {
                                        // Remembering the uri makes the next info request for this
                                        // stream skip the network and open with empty info.
                                        lastBad7Html = item.uri;
                                    }
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        // A non-null details result still opens the dialog with TrackInfo.empty(),
                        // so only the item's title and description are shown. A null result just
                        // closes the progress dialog.
                        infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackDetails(final TrackDetails shoutcastInfo) {
                                if (shoutcastInfo == null) {
                                    infoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (handler != null) {
                                        // Posted so the removal runs on the handler's thread after
                                        // the current call has returned.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                } else {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(infoListener);
                            infoTask = task;
                            try {
                                String assetFilePath = item.uri;
                                // Assets are opened relative to the playlist folder. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder)) {
                                    assetFilePath = folder + "/" + assetFilePath;
                                }
                                AssetFileDescriptor assetItem = this.getAssets().openFd(assetFilePath);
                                task.execute(assetItem);
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the progress dialog is
                                // removed, so nothing remains waiting for a result.
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if(shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if(submenu != null) {
                MenuItem current = submenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(current != null) {
                    current.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if(submenu != null) {
                int id = 0;
                switch(getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                    }
                }
                MenuItem current = submenu.findItem(id);
                if(current != null) {
                    current.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCodePermission,
                                           String permissions[], int[] grantResults) {
        switch (requestCodePermission) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCodePermission, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistIsExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio162262_PlaylistManager.getPlaylistStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if(playlistStatus == PlaylistStatus.SAVED) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.example.musicplayer.full.albums.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.example.musicplayer.full.albums.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The return value records whether binding began, which decides whether onStop unbinds.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from the
            // audio service all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.full.albums.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter filter =  new IntentFilter("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.full.albums.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
            IntentFilter filter =  new IntentFilter("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(playlistIsExpandable && !Audio162262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) { unbindService(cacheConnection); cacheServiceBound = false; }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarTextColor);

    }

    /**
     * Null and empty text are ignored. The single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String displayText) {
        if (displayText != null) {
            if (displayText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio162262.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(displayText);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(final int index) {
        if(index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, the
     * service and finally OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences options = getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if(options != null) {
            String modeString = options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences options = getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if(options != null) {
            String modeString = options.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(modeString);
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.playlistMode;
            } else {
                if(audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist. The service's list
     * is shuffled only when its order differs from the local one, so after onServiceConnected has
     * made them one object the list is not shuffled twice. The choice is stored with commit, which
     * writes synchronously, and the toast is shown only for non-empty text.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if(playlist != null) {
            playlist.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null) {
            serviceList.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences options = getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if(options != null) {
            SharedPreferences.Editor editor = options.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon, and stores
     * the mode for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences options = getSharedPreferences("com.example.musicplayer.full.albums.AudioActivity", Context.MODE_PRIVATE);
        if(options != null) {
            SharedPreferences.Editor editor = options.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row plus the player state and current track in this
     * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible; Animation.INFINITE is also -1, so that case stores 0.
     */
    private void savePrefs() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == android.view.animation.Animation.INFINITE) {
                listIndex = 0;
            }
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if(options != null) {
                SharedPreferences.Editor editor = options.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. A pending load starts track 0 only when the service is stopped, or paused
     * on a different playlist.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio162262);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if(options != null) {
                int listIndex = options.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(playlistMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. The icon ends tinted with activeColor in
     * ONE_TRACK and ALL_TRACKS and with inactiveColor otherwise; in ALL_TRACKS the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Asks the manager to load the named JSON file if it is no older than maxAgeMillis. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.LOAD", null, this, Audio162262_PlaylistManager.class);
        loadIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", "Audio162262_playlist.json");

        loadIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.SAVE", null, this, Audio162262_PlaylistManager.class);
        saveIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", "Audio162262_playlist.json");
        // The intent carries only the file name, so the playlist must be handed to the manager
        // before the service starts.
        Audio162262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Builds an expander carrying the playlist id and the stored modes, stores it as the manager's
     * current playlist, and passes the resource array ids for the manager to expand.
     * SAVE_AFTER_EXPANDING makes the manager write the file itself, so the PLAYLIST_EXPANDED
     * handler does not save.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162262/playlist_633473_596844_162262";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio162262_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162262_track_files);
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162262_track_titles);
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162262_track_descriptions);
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162262_track_types);
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", "Audio162262_playlist.json");
        expandIntent.putExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Before the menu exists refreshItem is null, so only the flag is set and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whatever its
     * playback state.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist to the index, then plays only if the adapter has an item there and the
     * service is connected. The service gets this playlist and the index in a play intent.
     * trackTitle is nulled so updateSeekBar reloads the title, and if the binding was lost the
     * same intent is used to bind again.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.musicplayer.full.albums.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitle = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view can't be found, so it is still saved and
        // restored.
        statusText = text;
        if(trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if(timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if(timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if(timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * On connect the service becomes usable and the UI is synced to it. A service paused on this
     * playlist starts the blinking time label.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, which becomes this activity's
            // direct handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist makes the time label blink as it does
            // after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            //Check if an orphaned playlist exists in the service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                //If the service's playlist is nonexistent or an empty, copy the current playlist
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    //Rebind the service's playlist, if it is the same as the current playlist
                    if(playlist.isSamePlaylist(audioServicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index and mode changes made by either are seen by both.
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                if(pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            // Indicators are refreshed from the stored modes once the service is available.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache file for this activity is opened, then a sync task reconciles cache
     * entries with the playlist; a new task runs on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.openCacheFile("Audio162262_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.owner = Audio162262.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(timeCurrent != null) {
                // Shows the label when blinkOn is true and hides it otherwise, then flips the
                // flag, so successive runs alternate.
                if(blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Re-finds the seek bar on every call and enables it only while the service holds this
     * playlist. The bar's maximum is the track duration, and -1 for position or duration shows
     * "0:00". progressUpdater is scheduled one second out only while playing. A new listener
     * replaces the old one on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if(fromUser && audioService != null) {
                            if(isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Playing counts only while the service holds this playlist, and exactly one of the play and
     * pause buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * info fields and opens the info dialog. Info that is null, or the same object
     * TrackInfo.empty() returns, yields just the item title and an empty status section. Artist,
     * album and year are always blanked, and the scroll offset resets to 0.
     */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            final AudioItem theItem = item;
            final TrackInfo theShoutcastInfo = info;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if(theShoutcastInfo != null && theShoutcastInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A live song title is placed below the item title after two line
                        // separators.
                        if (theShoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = theItem.title + separator + separator + theShoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        trackInfoShoutcast = (theShoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, theShoutcastInfo.currentListeners, theShoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, theShoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, theShoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, theShoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, progress, blinking and title for the new state, then redraws the list. The other
     * actions update the position, the now-playing text or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isServicePlayingPlaylist()) {
                if ("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.example.musicplayer.full.albums.extra.STATE");
                    // valueOf throws IllegalArgumentException if the state extra does not name a
                    // PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrent != null) {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkController != null && timeCurrent != null) {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            // updateSeekBar also restarts the one-second progress polling now that
                            // playback is running.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && timeCurrent != null) {
                                blinkController.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if(blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if("com.example.musicplayer.full.albums.broadcast.POSITION_CHANGED".equals(action)) {
                        if(seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.example.musicplayer.full.albums.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setTimeCurrent(TimeFormatter.format(seekPosition));
                        }

                    } else if ("com.example.musicplayer.full.albums.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.example.musicplayer.full.albums.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the no_track placeholder. Non-empty text arriving while
                        // stopped is blanked unless the title already shows that placeholder.
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else if(!"com.example.musicplayer.full.albums.broadcast.TRACK_CHANGED".equals(action)
                            && "com.example.musicplayer.full.albums.broadcast.ERROR".equals(action)) {
                        String errorMsg = intent.getStringExtra("com.example.musicplayer.full.albums.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            setTrackTitle(errorMsg);
                        }
                    }
                }
            }
        }
    }


    /**
     * Refreshes the bar and time label, then reschedules itself one second later while the service
     * is playing. It stops once playback stops or seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeCurrent("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A null uri returns false, so a live stream without a uri opens with empty info and is never
     * fetched.
     */
    private boolean isNewTrackInfo(String loc) {
        return loc != null && !loc.equals(lastBad7Html);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.musicplayer.full.albums.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs on a background thread and reads owner's fields directly. For each tracked item, one
     * marked available is set unavailable unless the existence check runs and finds its file. With
     * a connected service it also resumes QUEUED downloads when queueing is enabled, resets
     * PLAYING or STREAMING to STOPPED for rows that aren't the service's current track, and sets
     * the current track to STREAMING, PLAYING or PAUSED. It returns whether any entry changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio162262 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean displayChanged = false;
            if(owner.playlist == null || owner.audioCacheService == null) {
                return displayChanged;
            }
            boolean enableCacheCleaning = CachePolicy.isEnabled();
            boolean enableQueueing = CachePolicy.resumeQueuedDownloads();
            if(owner.audioService != null) {
                boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the service holds another playlist, the item to compare against is
                // AudioItem.empty(), and the isPlaying checks below keep it from marking any row.
                AudioItem trackItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = owner.playlist.size();
                // The cancel check lets onStop's cancel end the loop early.
                for(int i = 0; i < itemCount && !this.isCancelled(); i++) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if(audioItem != null) {
                        String audioUri = audioItem.uri;
                        boolean isTrackItem = audioItem.isSameAs(trackItem);
                        if(owner.audioCacheService.isTracked(audioUri)) {
                            CacheItem item = owner.audioCacheService.getItem(audioUri);
                            if(item.available) {
                                boolean fileExists = false;
                                if(enableCacheCleaning) {
                                    if(owner.audioCacheService != null && audioUri != null && audioUri.length() > 0) {
                                        fileExists = new File(owner.audioCacheService.getFilePath(audioUri)).exists();
                                    }
                                }
                                if(!fileExists) {
                                    owner.audioCacheService.setAvailable(audioUri, false);
                                    displayChanged = true;
                                }
                            }
                            CacheItem.CacheItemState status = item.status;
                            if(enableQueueing && status == CacheItem.CacheItemState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(audioItem.uri, false, false);
                                }
                            } else {
                                if((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) && (!isPlaying || !isTrackItem)) {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheItemState.STOPPED);
                                    displayChanged = true;
                                }
                            }
                        }

                        if(isPlaying && isTrackItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheItemState.STREAMING);
                                    displayChanged = true;
                                } else {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheItemState.PLAYING);
                                    displayChanged = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(audioUri, CacheItem.CacheItemState.PAUSED);
                                displayChanged = true;
                            }
                        }
                    }
                }
            } else {
                int itemCount = owner.playlist.size();
                for(int i = 0; i < itemCount && !this.isCancelled(); i++) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {
                        String trackUri = audioItem.uri;
                        if(owner.audioCacheService.isTracked(trackUri)) {
                            CacheItem item = owner.audioCacheService.getItem(trackUri);
                            if(item.available) {
                                boolean fileExists = false;
                                if (enableCacheCleaning) {
                                    if (owner.audioCacheService != null && trackUri != null && trackUri.length() > 0) {
                                        fileExists = new File(owner.audioCacheService.getFilePath(trackUri)).exists();
                                    }
                                }
                                if (!fileExists) {
                                    owner.audioCacheService.setAvailable(trackUri, false);
                                    displayChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return displayChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, so this cast matches it; the list is redrawn
            // only when something changed and the task was not cancelled.
            boolean displayChanged = (Boolean)result;
            if(!this.isCancelled()) {
                if(displayChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored modes,
     * align its current track with the service, show it, and hand it to the service if the service
     * was using the old one. Only the loaded case saves the file and only the expanded case stops
     * the spinner. PLAYLIST_NOT_LOADED starts an expansion, PLAYLIST_SAVED is ignored, and ERROR
     * stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist thePlaylist;
            boolean serviceIsUsingCurrentPlaylist = false;
            Playlist.RepeatMode repeat;
            Playlist.PlaylistMode shuffle;
            String action = intent.getAction();
            if("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(audioService != null) {
                    if(audioService.getPlaylist() != null) {
                        // Checked before the playlist field is replaced, so it compares against
                        // the old playlist. A service without a playlist also counts; a null
                        // service leaves the flag false.
                        if(audioService.getPlaylist().isSamePlaylist(playlist)) {
                            serviceIsUsingCurrentPlaylist = true;
                        }
                    } else {
                         serviceIsUsingCurrentPlaylist = true;
                    }
                }
                repeat = getRepeatMode();
                shuffle = getPlaylistMode();
                thePlaylist = Audio162262_PlaylistManager.getCurrentPlaylist();
                if(thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    // The field already holds the new playlist here, which updatePlaylistPosition
                    // relies on when it compares against playlist.
                    updatePlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if(serviceIsUsingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else {
                if ("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if(audioService != null) {
                        if(audioService.getPlaylist() != null) {
                            if(audioService.getPlaylist().isSamePlaylist(playlist)) {
                                serviceIsUsingCurrentPlaylist = true;
                            }
                        } else {
                            serviceIsUsingCurrentPlaylist = true;
                        }
                    }
                    repeat = getRepeatMode();
                    shuffle = getPlaylistMode();
                    thePlaylist = Audio162262_PlaylistManager.getCurrentPlaylist();
                    if (thePlaylist != null) {
                        playlist = thePlaylist;
                        playlist.repeatMode = repeat;
                        playlist.playlistMode = shuffle;
                        updatePlaylistPosition(playlist);
                        refreshList();
                        updateShuffleIndicator(getPlaylistMode());
                        updateRepeatIndicator(getRepeatMode());
                        if(serviceIsUsingCurrentPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else {
                    if (!"com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String playlistStatusText = intent.getStringExtra("com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.STATUS");
                            if (playlistStatusText != null) {
                                // valueOf throws IllegalArgumentException if the status extra does
                                // not name a PlaylistStatus.
                                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
                                switch (status) {
                                    case ERROR_EXPANDING: {
                                        stopRefreshAnimation();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 takes the foreground color of the toolbar theme, leaving activeColor unchanged if that
     * theme attribute doesn't resolve. inactiveColor is derived from activeColor through the
     * theme, or equals it when there is no theme. Transport buttons and time labels get the active
     * tint, the shuffle and repeat icons the inactive one, until the indicator methods re-tint
     * them.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage =  (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText =  (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView timeCurrentText =  (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }
        ImageView prevImage =  (ImageView)findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage =  (ImageView)findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage =  (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage =  (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText =  (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and a ringtone additionally needs telephony. The work goes to SetRingtoneService with the
     * item, the playlist folder and the type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackindex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackindex)) {
                    item = playlist.getItem(trackindex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText( this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.musicplayer.full.albums.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Keeps the new playlist's current track in line with the track the service is playing
    private void updatePlaylistPosition(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            // Callers assign the playlist field before calling, so an identical service list only
            // copies the player state. A service list that isn't the same playlist ends the method
            // without handing anything over. A service with no playlist simply receives the new
            // one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                if(!servicePlaylist.isIdenticalTo(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // equality and then by uri. Example: service index 3, current item now at row
                    // 5 of the new list, so index 5 is used; -1 leaves the new list's index
                    // unchanged.
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * Returning from it lands in onActivityResult under code 50, which continues to the storage
     * step if the permission is now held.
     */
    private void requestWriteSettingsPermission(int requestCodePermission, int aTrackIndex) {
        pendingRequestCode = requestCodePermission;
        pendingTrackIndex = aTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(settingsIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing with back or
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

}
