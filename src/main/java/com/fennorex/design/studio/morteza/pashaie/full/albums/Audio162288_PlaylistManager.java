/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread.
 * onHandleIntent picks a branch by action: it loads a playlist from a file, expands the current
 * playlist with track arrays read from string-array resources, or saves the current playlist.
 * Results go out as broadcasts with the default category. Each status change is stored both in the
 * status field and in shared preferences, so other components can read it through the static
 * readStatus and is... helpers. The playlist is kept in the static currentPlaylist, so an expand
 * or save needs one already placed there by a load or by setCurrentPlaylist.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162288_PlaylistManager extends IntentService
{
    /**
     * 未知
     */
    private static final String STATUS_UNKNOWN                               = PlaylistStatus.UNKNOWN.name();
    /**
     * 装载中
     */
    private static final String ACTION_LOAD_PLAYLIST                         = "com.example.player.Audio162288.PlaylistManager.action.LOAD";
    /**
     * 展开
     */
    private static final String ACTION_EXPAND_PLAYLIST                       = "com.example.player.Audio162288.PlaylistManager.action.EXPAND";
    /**
     * 保存
     */
    private static final String ACTION_SAVE_PLAYLIST                         = "com.example.player.Audio162288.PlaylistManager.action.SAVE";

    /*** 取消某项操作 */
    public static final String ACTION_CANCEL                                 = "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162288.PlaylistManager.action.CANCEL";


    /**
     * Result broadcasts; each one gets the default category before it is sent.
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION              = "com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION         = "com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION           = "com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION             = "com.example.player.Audio162288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /*** 错误 */
    private static final String ERROR_BROADCAST_ACTION                       = "com.example.player.Audio162288.PlaylistManager.broadcast.ERROR";


    /**
     * Name of the preferences file that setStatus writes and readStatus reads; public so other
     * classes can open the same file.
     */
    public static final String PLAYLIST_SHARED_PREFERENCES                   = "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162288.PlaylistManager";

    /**
     * Key under which the status enum name is stored.
     */
    private static final String PLAYLIST_STATE_SHARED_PREFERENCE             = "STATUS";


    /*** 文件 */
    private static final String EXTRA_PARAM_PLAYLIST_FILENAME                = "com.example.player.PlaylistManager.extra.FILENAME";

    /**
     * Carries the status enum name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_PARAM_PLAYLIST_STATUS                  = "com.example.player.PlaylistManager.extra.STATUS";

    /**
     * This and the other resource-id extras default to 0 when absent and are passed to
     * Resources.getStringArray during expansion.
     */
    private static final String EXTRA_PARAM_PLAYLIST_TITLES_RES_ID           = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_PARAM_PLAYLIST_DESCRIPTIONS_RES_ID     = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PARAM_PLAYLIST_TRACK_TYPES_RES_ID      = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_PARAM_PLAYLIST_SAVE_AFTER_EXPANDING    = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PARAM_PLAYLIST_FILES_RES_ID            = "com.example.player.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is missing,
     * one day is used.
     */
    private static final String EXTRA_PARAM_PLAYLIST_MAX_AGE_MILLISECS       = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the playlist id on expanded and error broadcasts.
     */
    private static final String EXTRA_PARAM_PLAYLIST_ID                      = "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.PLAYLIST_ID";

    private static final String INTENT_CATEGORY_DEFAULT                      = "android.intent.category.DEFAULT";
    /**
     * 1000 ms × 60 s × 60 min × 24 h = 86,400,000 ms.
     */
    private static final long   MILLISECS_PER_DAY                            = (1000L * 60L * 60L * 24L);

    /**
     * File being read or written; kept in a field so onDestroy and onStartCommand can mark it
     * cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile       playlistFile;
    /**
     * Expander of the running expand job; onDestroy or a cancel intent cancels it.
     */
    private volatile Playlist.PlaylistExpander   playlistExpander;

    /**
     * Set by a cancel intent on the main thread and read on the worker thread; the shown code
     * never resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean                     cancelled;
    /**
     * Last status passed to setStatus; onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static  Playlist                     currentPlaylist;

    public Audio162288_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio162288_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns the parsed playlist, or null when the file is cancelled, failed, stale, missing or
     * unreadable. Every null result sets a status, except cancel or failure, which leave it
     * unchanged. Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the
     * age is over the limit, so the status is STALE and the result null. A timestamp in the future
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before opening, so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // Cancellation and failure are read from the file's state after open returns; no
                // status is set on this path.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    playlist = null;
                    return playlist;
                }

                long age = now - playlistFile.timestamp;
                // A non-positive maxAge accepts a file of any age.
                if (maxAge > 0)
                {
                    if ((age < 0) || (age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // This handler must come before the IOException one, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * 获取状态
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        // Reads the value that setStatus persisted, so it works from any component even when no
        // service is running; with no stored key it returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, 0);
        if ((settings != null) && (settings.contains(PLAYLIST_STATE_SHARED_PREFERENCE)))
        {
            status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATE_SHARED_PREFERENCE, STATUS_UNKNOWN));
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * 保存列表
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast. On success the status becomes SAVED and a broadcast carries the filename. An
        // IOException from write also ends in ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                broadcastIntent.addCategory(INTENT_CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here means the error tail below runs only for bad input or a failed
                // write.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * 设置状态
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first so that broadcastError, which reads it, sends the new value.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_STATE_SHARED_PREFERENCE, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * 发生错误广播
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // The status extra is whatever setStatus stored last, so callers set the error status
        // before calling this. Filename and id are added only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(INTENT_CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * 是不是正在展开
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // Like the two helpers below, judges by the persisted value, not by a service's field, so
        // it reflects the last status written even when no service instance exists.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the file is not cancelled; otherwise a file still reading or
        // writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                if (playlistFile.isReading() || playlistFile.isWriting())
                {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        // A running or pending expander is cancelled before the base class shuts down the worker.
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Intent broadcastIntent;
        if (intent != null)
        {
            // A null intent or an unknown action does nothing.
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                //加载歌单
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_PLAYLIST_FILENAME);
                //默认缓存一天
                long maxAge = intent.getLongExtra(EXTRA_PARAM_PLAYLIST_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A missing or empty filename goes to ERROR_LOADING without touching the file
                // system.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is still dropped, and CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            //创建一个广播
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(INTENT_CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver can fetch it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_FILENAME, filename);
                            //发送一个广播
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(INTENT_CATEGORY_DEFAULT);
                        // The status extra lets receivers tell a stale file from a missing or
                        // unreadable one.
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                //展开歌单
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Works only on currentPlaylist; when none is set, the request ends at
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_PLAYLIST_FILENAME);
                    // An empty filename turns saving off. A null filename still passes through
                    // with the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PARAM_PLAYLIST_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the expansion, and its
                    // broadcast carries the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so a cancel from the main
                            // thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.lastModified = playlist.lastModified;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.title = playlist.title;
                                // expand takes the arrays in the order files, titles,
                                // descriptions, track types; a cancel during it is caught just
                                // below through isCancelled.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built. When the earlier cancel
                    // branch ran, expandedPlaylist stays null and the final !cancelled guard keeps
                    // it from also being reported as ERROR_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(INTENT_CATEGORY_DEFAULT);
                            // Replaces currentPlaylist so a later save request writes the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // After EXPANDED, the status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                //保存列表
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports a null currentPlaylist or a null or
                // empty filename as ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_PARAM_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //什么都没做也没有广播过
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the job the worker is running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Asks the service to stop. The intent still goes to the base class below, which
            // queues it, and onHandleIntent does nothing for the cancel action.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
