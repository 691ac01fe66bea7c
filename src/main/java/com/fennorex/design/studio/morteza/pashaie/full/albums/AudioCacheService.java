/*
 * Keeps a cache of downloaded audio files keyed by source URI and coordinates it with helper
 * services through intents and broadcasts. Requests arrive as start-command actions or direct
 * calls. Downloads go to FileDownloader, and the cache file is written by AudioCacheSaver and read
 * by AudioCacheLoader. Each helper replies with broadcasts that inner receivers, registered in
 * onCreate, turn into updates of the shared cache map and into AudioCache broadcasts for the rest
 * of the app. Status changes inside the map are relayed both as STATUS_CHANGE broadcasts and to an
 * optional listener. Switching cache files runs in order: the current file is saved first, and the
 * pending name is loaded only after that save succeeds, is cancelled or fails.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A {@link Service} that manages the audio cache: downloading and deleting cached files
 * and loading and saving the cache file. Binding returns a {@link ServiceBinder}.
 */
public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Single outside listener, held by the service rather than by the map, so it survives when a
     * load replaces the map. Both relay listeners installed on the map forward to it when it is
     * not null.
     */
    private CacheBinding.CacheListener listener;

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate registers
     * it if null, and onDestroy unregisters it and nulls it again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the save in flight, or empty when none. saveCache refuses to start a second save
     * with the same name, and the saver receiver ignores replies whose FILENAME differs from it.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when none; used by loadCache and the loader receiver
     * the same way the saving pair is used for saves.
     */
    private boolean loading;
    private String loadingFileName;

    /**
     * Name of the last file whose LOADED reply was accepted. It stays empty until then, so
     * openCacheFile loads directly, and the save in onDestroy does nothing because saveCache
     * ignores empty names.
     */
    private String loadedFileName = "";
    /**
     * File queued by openCacheFile to be loaded once the save of the current file ends. Empty
     * means nothing is queued.
     */
    private String pendingFileName = "";

    /**
     * Starts as a fresh map. A LOADED reply replaces it, and onDestroy sets it to null, so every
     * delegate below checks it before use.
     */
    private CacheBinding cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Every bind returns a new binder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The listener and the receivers are set up here, before any save, load or download can start,
     * so that the status changes and helper replies these produce are not missed.
     */
    @Override
    public void onCreate() {
        // create an empty cache
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();

        // listen for item status change events and relay them
        this.cache.setListener(new CacheListener()
        {
            // STATUS_CHANGE is broadcast first, then the bound listener, if any, is told.
            @Override
            public void onStatusChanged(final String filePath, CacheItem.CacheItemState status)
            {
                broadcastStatus(filePath, status);

                if (listener != null)
                    listener.onStatusChanged(filePath, status);
            }
        });

        // register the broadcast receivers
        if (downloaderReceiver == null) {
            // The filter lists the four FileDownloader outcomes and the DEFAULT category; an
            // intent matches as long as each of its own categories appears in the filter.
            IntentFilter filter = new IntentFilter("com.example.albums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.albums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.albums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.albums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.albums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.albums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Resets save tracking so that no stale name blocks a later saveCache with the
                // same file name.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.albums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.albums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Resets load tracking for the same reason as the save fields above.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API level 33 (TIRAMISU) and later, a receiver registered at runtime must declare whether
     * it is exported; RECEIVER_NOT_EXPORTED keeps other apps from sending to it. Older versions
     * use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered before the final save starts, so this service does not handle the
     * reply to that save. Afterwards the map is detached and nulled, and later delegate calls fall
     * back to their defaults.
     */
    @Override
    public void onDestroy() {
        // stop the broadcast receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the cache
        saveCache(loadedFileName);

        if (this.cache != null)
            this.cache.setListener(null);

        this.cache = null;
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the save in flight counts. Each outcome
     * clears save tracking and then loads any file queued by openCacheFile, so a switch goes ahead
     * even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.albums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                // Example: with savingFileName "a.dat", a SAVED reply for "b.dat" is ignored, and
                // one for "a.dat" sends the AudioCache SAVED broadcast.
                if (filename != null && filename.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.albums.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.albums.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    // Save tracking is cleared before the queued load starts. Clearing the pending
                    // name afterwards also covers the case where loadCache skips a name that is
                    // already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.albums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.albums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error carries no file name; the failed save is only visible as
                    // the end of save tracking.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Only a reply naming the load in flight counts. LOADED
     * swaps in the delivered map and records its file name; CANCELLED and ERROR leave both the map
     * and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.albums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The delivered map replaces the current one outright, so entries held only in
                    // the old map, including their statuses and progress, are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.albums.extra.AUDIO_CACHE");
                    // Clears the queue when it names the file just loaded, so a save finishing
                    // later does not load it a second time.
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // The relay listener was installed on the old map, so the new map needs its
                    // own to keep STATUS_CHANGE broadcasts and listener calls flowing.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String filePath, CacheItem.CacheItemState status) {
                            broadcastStatus(filePath, status);

                            if (listener != null)
                                listener.onStatusChanged(filePath, status);
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.example.albums.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.example.albums.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.example.albums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.example.albums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. Each branch acts only when FROM_URI is non-empty and the
     * current map tracks it; replies for other URIs change nothing and are not relayed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.albums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.example.albums.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.isTracked(from)) {
                    final String to = intent.getStringExtra("com.example.albums.extra.TO_PATH");
                    // Setting the status also fires the map listener, so a STATUS_CHANGE broadcast
                    // goes out in addition to the DOWNLOADING broadcast below.
                    cache.setStatus(from, CacheItem.CacheItemState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.albums.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.albums.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.example.albums.extra.TO_PATH", to);
                    sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.albums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.example.albums.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.isTracked(from)) {
                    final String to = intent.getStringExtra("com.example.albums.extra.TO_PATH");
                    // Availability is set before the status, so the item is already marked
                    // available when the DOWNLOADED status change is relayed.
                    cache.setAvailable(from, true);
                    cache.setStatus(from, CacheItem.CacheItemState.DOWNLOADED);
                    // AUTOPLAY is passed through, default false, so whoever receives the
                    // AudioCache DOWNLOADED broadcast can decide whether to play the file.
                    final boolean autoplay = intent.getBooleanExtra("com.example.albums.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.example.albums.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.example.albums.extra.FROM_URI", from);
                    downloadedIntent.putExtra("com.example.albums.extra.TO_PATH", to);
                    downloadedIntent.putExtra("com.example.albums.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.example.albums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.example.albums.extra.FROM_URI");
                // A cancelled download produces no AudioCache broadcast of its own; the
                // STATUS_CHANGE from the map listener is the only notice.
                if (from != null && from.length() > 0 && cache.isTracked(from))
                    cache.setStatus(from, CacheItem.CacheItemState.CANCELLED);
            } else if ("com.example.albums.FileDownloader.broadcast.ERROR".equals(action)) {
                // This extra holds the source URI. When a message is present both are relayed;
                // otherwise a generic error with an empty FILE is sent.
                final String error = intent.getStringExtra("com.example.albums.extra.FROM_URI");
                if (error != null && error.length() > 0 && cache.isTracked(error)) {
                    // The status is set before either error broadcast, so STATUS_CHANGE with ERROR
                    // always comes first.
                    cache.setStatus(error, CacheItem.CacheItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.albums.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.albums.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.albums.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.albums.extra.FILE", error);
                        sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Saves the cache asynchronously through {@link AudioCacheSaver}; the result
     * is sent via broadcast.
     */
    private void saveCache(String fileName) {
        // Ignores empty names and a repeat of the save already in flight. Example: while "a.dat"
        // is saving, saveCache("a.dat") does nothing, but saveCache("b.dat") starts a second save
        // and takes over savingFileName, so replies for "a.dat" are then ignored.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The cast holds for both maps this service uses: the one built at construction or
                // in onCreate and the one delivered by a load.
                saveIntent.putExtra("com.example.albums.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saveIntent.putExtra("com.example.albums.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(saveIntent);
            }
        }
    }

    /**
     * {@link CacheBinding} implementation, delegating to the underlying cache.
     */

    @Override
    public final CacheItem getItem(String from) {
        // Like every delegate below, this forwards to the current map and falls back to a neutral
        // value (empty item, empty string, false or NONE) once onDestroy has nulled the map.
        if (cache != null)
            return cache.getItem(from);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null)
            return cache.getCacheDirPath();
        return "";
    }

    @Override
    public final void setListener(CacheBinding.CacheListener changeListener) {
        // Replaces any earlier listener; passing null stops the listener relay, but STATUS_CHANGE
        // broadcasts continue.
        this.listener = changeListener;
    }

    @Override
    public final void setProgress(String from, int progress) {
        if (cache != null)
            cache.setProgress(from, progress);
    }

    @Override
    public final void setProgressAndStatus(String from, int progress, CacheItem.CacheItemState status) {
        if (cache != null)
            cache.setProgressAndStatus(from, progress, status);
    }

    @Override
    public final void setStatus(String from, CacheItem.CacheItemState status) {
        if (cache != null)
            cache.setStatus(from, status);
    }

    @Override
    public final void setFilePath(String from, String filePath) {
        if (cache != null)
            cache.setFilePath(from, filePath);
    }

    @Override
    public final void setAvailable(String from, boolean availability) {
        if (cache != null)
            cache.setAvailable(from, availability);
    }

    @Override
    public final boolean isTracked(String from) {
        if (cache != null)
            return cache.isTracked(from);
        return false;
    }

    @Override
    public final boolean isDownloaded(String from) {
        if (cache != null)
            return cache.isDownloaded(from);
        return false;
    }

    @Override
    public final CacheItem.CacheItemState getStatus(String from) {
        if (cache != null)
            return cache.getStatus(from);
        return CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String from) {
        if (cache != null)
            return cache.getFilePath(from);
        return "";
    }

    @Override
    public final String getFileName(String urlMaybe) {
        if (cache != null)
            return cache.getFileName(urlMaybe);
        return "";
    }

    @Override
    public final String createFilePath(String uriString) {
        if (cache != null)
            return cache.createFilePath(uriString);
        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here, but delivering them still creates the service if
        // needed, which runs onCreate and registers the receivers.
        final String action = intent.getAction();

        // request to start the service
        if (action.equals("com.example.albums.AudioCache.action.START")) {
        }

        // request to save the cache to disk
        else if (action.equals("com.example.albums.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; the load
            // branch below does the same.
            if (filename == null || filename.length() == 0)
                filename = "com.example.albums_cache.dat";
            // Calls saveCache directly, not openCacheFile, so the queued pending file is neither
            // set nor changed.
            saveCache(filename);
        }

        // request to load the cache from disk
        else if (action.equals("com.example.albums.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.albums.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.example.albums_cache.dat";
            // Calls loadCache directly, bypassing the save-first order of openCacheFile; when
            // LOADED arrives the current map is replaced without having been saved.
            loadCache(filename);
        }

        // request to set an item
        else if (action.equals("com.example.albums.AudioCache.action.SET_ITEM")) {
        }

        // request to download a file
        else if (action.equals("com.example.albums.AudioCache.action.DOWNLOAD")) {
            // Gather parameters from the intent
            final String from = intent.getStringExtra("com.example.albums.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY both default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.example.albums.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.albums.extra.AUTOPLAY", false);

            // Start the download
            download(from, overwrite, autoplay);
        }

        // request to delete a file
        else if (action.equals("com.example.albums.AudioCache.action.DELETE")) {
            // Gather parameters from the intent
            final String from = intent.getStringExtra("com.example.albums.extra.FROM_URI");

            // Delete the cached file
            deleteCachedFile(from);
        }

        // return non-sticky - this will not be restarted
        return Service.START_NOT_STICKY;
    }

    /**
     * Queues a download of the file at <tt>from</tt> into the cache, unless it is
     * already cached and <tt>overwrite</tt> is false.  Optionally the file will be
     * played once downloaded.  Broadcasts are sent notifying the result.
     *
     * @param from is the original url (ex: http://). It provides a key into the file-path cache.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay)
    {
        // Returns false for a missing map or an empty URI; true means either a cache hit was
        // broadcast or a download was handed to FileDownloader.
        if (cache == null || from == null || from.length() <= 0)
            return false;

        // the file is already in the cache
        if (!overwrite && cache.isDownloaded(from)) {
            // A hit needs both the map's downloaded flag and the file on disk. If the map says
            // downloaded but the file is gone, control falls through and the file is downloaded
            // again.
            final String filePath = cache.getFilePath(from);
            File file = new File(filePath);
            if (file.exists()) {
                // A hit sets READY and broadcasts ALREADY_IN_CACHE with the stored path and the
                // autoplay flag, without involving FileDownloader.
                cache.setStatus(from, CacheItem.CacheItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.albums.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.albums.extra.FROM_URI", from);
                intent.putExtra("com.example.albums.extra.TO_PATH", filePath);
                intent.putExtra("com.example.albums.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // If caching is not enabled just return false
        if (CachePolicy.isEnabled() == false) {
            // Checked after the hit test, so cached files are still reported while caching is
            // disabled, but no new download is queued.
            return false;
        }

        // Set the cache track status to QUEUED
        cache.setStatus(from, CacheItem.CacheItemState.QUEUED);

        // Create a cache directory to hold the download
        File dir = new File(cache.getCacheDirPath());
        // The result of mkdirs is not checked; it returns false when the directory already exists,
        // which is the normal case after the first download.
        dir.mkdirs();

        // Map the source url to the new cached destination filename
        final String filePath = cache.createFilePath(from);
        // The path is stored before the intent is built, so TO_PATH below reads back exactly the
        // path the map now holds.
        cache.setFilePath(from, filePath);

        // Enqueue the download intent in a separate service
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.albums.extra.FROM_URI", from);
        downloadIntent.putExtra("com.example.albums.extra.TO_PATH", cache.getFilePath(from));
        downloadIntent.putExtra("com.example.albums.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.albums.extra.AUTOPLAY", autoplay);
        // OVERWRITE is passed on to FileDownloader as well as being used for the hit test above.
        downloadIntent.putExtra("com.example.albums.extra.OVERWRITE", overwrite);

        // HTML responses are not accepted as audio
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // A server that answers with an HTML page, such as an error page, is refused as audio by
        // listing text/html as unacceptable.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.albums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);

        return true;
    }

    /**
     * Cancels a running transfer by sending a cancel intent to {@link FileDownloader}.
     */
    public final void cancelDownload(String from) {
        // Only an item whose status is DOWNLOADING gets a CANCEL intent. The resulting
        // FileDownloader CANCELLED reply then sets the status through the receiver.
        if (cache != null && from != null && from.length() > 0) {
            final CacheItem.CacheItemState status = cache.getStatus(from);
            if (status != CacheItem.CacheItemState.QUEUED &&
                    status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.example.albums.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.albums.extra.FROM_URI", from);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file for the specified uri.  The deletion runs asynchronously
     * and the result is sent via broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        // Returns false when there is no map, the URI is empty, caching is disabled or the item is
        // not marked downloaded; otherwise returns true, even while deletion is still running.
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // If caching is not enabled just return false
        if (CachePolicy.isEnabled() == false)
            return false;

        // Check the cache state
        if (cache.isDownloaded(uri) == false)
            return false;

        // obtain the path to the file; without one there is nothing to delete
        final String path = cache.getFilePath(uri);
        // With no stored path there is nothing to delete: it returns true and leaves availability
        // and status untouched.
        if (path == null || path.length() <= 0)
            return true;

        // check the file existence
        File file = new File(path);
        // A FileDeleter is used only when the file is still on disk; its callback reports whether
        // the deletion succeeded.
        if (file.exists()) {
            // start the deletion task - the file may be in use so do this async
            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // Calls the service's own setters, which check the map for null, so a
                        // result arriving after onDestroy does not reach a discarded map.
                        setAvailable(uri, false);
                        setStatus(uri, CacheItem.CacheItemState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.albums.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.albums.extra.FROM_URI", uri);
                        intent.putExtra("com.example.albums.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // The message is built from the string resource with the file path, while
                        // FILE carries the URI, matching the downloader error broadcast.
                        final String error = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.example.albums.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.albums.extra.ERROR_MESSAGE", error);
                        intent.putExtra("com.example.albums.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            });
            fileDeleter.execute(path);
        } else {
            // The file is already gone, so the item is marked unavailable and READY at once, and
            // no DELETED broadcast is sent.
            cache.setAvailable(uri, false);
            cache.setStatus(uri, CacheItem.CacheItemState.READY);
        }
        return true;
    }

    /**
     * Sends a broadcast indicating an error has occurred.
     */
    final void broadcastError() {
        // The generic error has an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which
        // file failed.
        Intent intent = new Intent();
        intent.setAction("com.example.albums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.albums.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating the cache track status has changed.
     */
    final void broadcastStatus(String from, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.albums.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, for example DOWNLOADING, not as the enum
        // itself.
        intent.putExtra("com.example.albums.extra.STATUS", status.name());
        intent.putExtra("com.example.albums.extra.FILE", from);
        sendBroadcast(intent);
    }

    /**
     * Open and load the cache file. The file load is done asynchronously and the result
     * sent via broadcast.
     */
    final void loadCache(String fileName) {
        // Ignores empty names and a repeat of the load in flight. It does not check for a save in
        // flight; the save-first order comes from openCacheFile. Clearing the pending name
        // prevents the same file from being loaded again after a later save.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.albums.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Switch processing to another cache file asynchronously.
     */
    public final void openCacheFile(String fileName) {
        // Example: with "a.dat" loaded, openCacheFile("b.dat") queues "b.dat" and saves "a.dat".
        // The SAVED reply for "a.dat" loads "b.dat", and its LOADED reply makes it the loaded
        // file. Reopening "a.dat" before then clears the queue instead.
        if (fileName.length() <= 0)
            return;

        // When nothing has been loaded yet there is nothing to save first, so the file is loaded
        // at once.
        if (loadedFileName == null || loadedFileName.length() == 0)
            loadCache(fileName);
        else {
            if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends a broadcast indicating a cache load or save has been cancelled.
     */
    final void broadcastCancelled(String fileName) {
        // Used for cancelled saves and cancelled loads alike; FILENAME is the only way to tell
        // which file was affected.
        Intent intent = new Intent();
        intent.setAction("com.example.albums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.albums.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
