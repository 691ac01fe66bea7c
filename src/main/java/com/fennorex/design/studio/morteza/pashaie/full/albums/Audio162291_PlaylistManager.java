/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast. Each step's status
 * goes both into a volatile field and into private SharedPreferences through setStatus, so the
 * static getStatus helpers can read it from any context, even after the service has stopped. The
 * loaded or expanded playlist lives in a static field: expand reads it and save writes it out, so
 * both need an earlier load or setCurrentPlaylist. A cancel request is handled in onStartCommand
 * on the main thread, which raises flags that onHandleIntent checks when its work returns.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading, saving and expanding playlists. The service also keeps a 
 * reference to the current playlist. Activities can start this service and listen for broadcasts 
 * indicating the result of a load, save or expand action. Broadcasts can specify an error, in 
 * which case an Activity can get the service status for more details.
 */
public class Audio162291_PlaylistManager extends IntentService {

	/**
	 * Preferences file whose STATUS key holds the last status name, so the status outlives each
	 * service instance.
	 */
	private static final String SHARED_PREFS_NAME = 
			"com.example.music.full.albums.Audio162291.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent; a cancel is acted on in onStartCommand before it is
	 * queued.
	 */
	private static final String ACTION_LOAD = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.example.music.full.albums.Audio162291.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; the error and not-loaded ones carry the
	 * status name so receivers can tell failures apart.
	 */
	private static final String ACTION_PLAYLIST_LOADED = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = 
			"com.example.musicplayer.full.albums.Audio162291.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.example.music.full.albums.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum playlist age in milliseconds; zero or a negative value accepts a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of the string array resources read by an expansion; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expansion also needs a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.example.musicplayer.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist survives between service instances and activities can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	
	/**
	 * Kept as a field only so onStartCommand and onDestroy can set its state to CANCELLED mid-read
	 * or mid-write.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio162291_PlaylistManager() {
		super("Audio162291_PlaylistManager");
	}
	

	/**
	 * Reads the stored status rather than the field, so callers need no service instance; an
	 * absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)) {
			String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Null until a load, expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding, so a caller guarding either kind of work
	 * also waits out an expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The playlist set here is the one a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Returns the playlist only if the file opens and is young enough, setting FRESH; otherwise
	 * returns null with STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when the
	 * file reports cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// Read before opening, so the age is measured from the start of the load.
				long timeNowMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAgeMillis = timeNowMillis - playlistFile.timestamp;
					// Example: with the one-day default 86400000, a file stamped 90000000 ms ago
					// is STALE; a timestamp in the future gives a negative age and is also STALE.
					if(maxAgePlaylistMillis <= 0 || (playlistAgeMillis >= 0 &&
							playlistAgeMillis <= maxAgePlaylistMillis)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
		 	} catch (FileNotFoundException e) {
		 		setStatus(PlaylistStatus.NOT_FOUND);
			} 
		 	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename or a write IOException all end in ERROR_SAVING and
	 * an error broadcast, which omits the filename when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		 if(playlist != null && filename != null && !"".equals(filename)) {
			 setStatus(PlaylistStatus.SAVING);
			 playlistFile = new Playlist.PlaylistFile(playlist);
			 if(playlistFile != null) { 
				 try {
					playlistFile.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Sent only after write returned without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		 }
		 if(!saved) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
		 }
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * IntentService destroys itself once its queue is empty, so this runs after normal completion
	 * too; the state checks limit cancelling to work still in progress.
	 */
	@Override
	public void onDestroy() {
		// Cancel an unfinished file read or write unless a save is in progress
		if(status != PlaylistStatus.SAVING && playlistFile != null && 
				(playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so
	 * loads, expansions and saves never overlap within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so getStatus reports LOADING during the read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns; when any flag is cancelled, a playlist that
					// was read is dropped and currentPlaylist stays unchanged.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else { 
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the file reported cancelled or failed without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion uses one reference even if setCurrentPlaylist
				// runs meanwhile.
				Playlist current = currentPlaylist;
				if(current != null) {
					String groupId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel flagged before the expansion starts skips it entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if(current != null) {
						playlist = null;
						Resources res = getResources();
						if(res != null) {
							// A new expander per request, kept in the field so a cancel can reach
							// it; id and title come through the constructor, the other metadata is
							// copied below.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.category = current.category;
								expander.author = current.author;
								expander.coverImage = current.coverImage;
								playlist = expander.
										expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled()) {
						/*
						 * Expanding was cancelled.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, groupId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting; this broadcast
							// carries the playlist id, not a filename.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners get that first and then
						// a saved or error broadcast, with the status moving on to SAVING.
						if(savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, groupId);
					}
				}
				else {
					// No current playlist to expand, so the error broadcast has neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 *  onStartCommand handles cancelling. 
				 */
			}
		}
	}
	
	
	/**
	 * Called on the main thread before the intent is queued, so a cancel reaches work the worker
	 * thread is busy with; the cancel intent still goes to super and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancel any file operation or expansion in progress.
				 */
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Does not interrupt the running onHandleIntent, which sees the cancel through the
				// flags and file or expander state.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
