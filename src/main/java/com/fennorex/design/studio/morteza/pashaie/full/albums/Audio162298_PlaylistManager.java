/*
 * Runs playlist work (load, expand and save) one intent at a time on a background thread, and
 * reports each outcome to the app by broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through loadPlaylist into the static loadedPlaylist, EXPAND builds a fuller
 * playlist from loadedPlaylist using four string-array resources, and SAVE writes loadedPlaylist
 * out through savePlaylist. After construction, status changes go through setStatus, which also
 * persists the status in SharedPreferences so the static helpers can read it from any component. A
 * CANCEL intent is acted on in onStartCommand as soon as it arrives, because onHandleIntent would
 * only see it after the queued work.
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

public class Audio162298_PlaylistManager extends IntentService
{
	// Static Members
	private static Playlist                           loadedPlaylist;
	
	// Members
	private volatile Playlist.PlaylistFile            playlistFile;
	/**
	 * Holds the expander of the latest EXPAND in a field so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel it while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander        expander;
	/**
	 * In-memory copy of the last status set. onDestroy reads it, and broadcastError copies it into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus                   status;
	/**
	 * Set by a CANCEL intent in onStartCommand and never cleared on this instance, so every later
	 * intent handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean                          cancelled;
	
	// Constructors
	public Audio162298_PlaylistManager()
	{
		// Names the worker thread. IntentService hands intents to onHandleIntent one at a time, in
		// arrival order.
		super("Audio162298_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	
	// Methods
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Opens the file and builds a playlist only if the file is fresh enough. Example: with maxAge
	 * 86400000 and a timestamp two hours back, age is 7200000, so the result is FRESH. A timestamp
	 * in the future gives a negative age, which counts as STALE. A maxAge of zero or less skips
	 * the age check. Returns null when the file is stale, missing, fails to read, or reports
	 * itself cancelled or failed; in that last case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return playlist;
		
		
		try {
			// Takes the time before opening, so the time spent reading the file does not add to
			// its age.
			long now = System.currentTimeMillis();		
			playlistFile.open(this, filename);
			
			if (playlistFile.isCancelled() == false && playlistFile.hasFailed() == false)
			{
				long age   = now - playlistFile.timestamp;
				
				if (maxAgeMillisecs <= 0  ||
					(age >= 0  &&  age <= maxAgeMillisecs))
				{
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Static, so activities can ask for the status without binding to the service. It reads the
	 * value that setStatus persisted and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.example.musicapp.full.albums.Audio162298.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING. A successful write returns early after the SAVED broadcast, so only a failed
	 * write or bad input reaches the error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null  &&  filename != null  &&  !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)  return;

			try {		
				playlistFile.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				//Notify that playlist has been saved
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", filename);
				
				sendBroadcast(notifyIntent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made from another component after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persist status so that getStatus() can read it
		//
		final SharedPreferences prefs = getSharedPreferences("com.example.musicapp.full.albums.Audio162298.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the failure status before
	 * calling this. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//Notify error
		//
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)  errorIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)  errorIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from a context that has no
	 * reference to the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
	}

	
	// Abstract & Override Methods
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While SAVING, a file write is left to finish rather than being cancelled. An expander that
	 * is pending or running is cancelled in every status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null  &&  (playlistFile.isReading()  ||  playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;  // to stop load/save operation
			}
		}
		if (expander != null) {
			if (expander.isPending()  ||  expander.isRunning()) {
				expander.cancel();  // to stop expand operation
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME");
				// If the caller gives no maximum age, it defaults to 86400000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra("com.example.musicapp.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS",
																86400000L);
				if (filename != null  &&  !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// All three sources of cancellation are checked, because a CANCEL can arrive
					// on the main thread while loadPlaylist is still running.
					if (cancelled == false  &&
						(playlistFile == null || playlistFile.isCancelled() == false)  &&
						(expander == null || expander.isCancelled() == false))
					{
						// success
						if (playlist != null)
						{
							if (playlist != null)
							{
								//Notify that playlist has been loaded
								final Intent notifyIntent = new Intent();
								notifyIntent.setAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								
								notifyIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME",  filename);
								
								sendBroadcast(notifyIntent);
							}
						}
						// failure
						else
						{
							//Notify playlist is not loaded (whether being expired or not being found)
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. It is
							// still LOADING when the file reported a failure without throwing.
							notifyIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(notifyIntent);
						}
					}
					// cancelled
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copies the static reference into a local once, so this expansion works on one
				// playlist even if loadedPlaylist changes meanwhile.
				final Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist != null)
				{
					Playlist expandedPlaylist = null;

					final String id = origPlaylist.id;
					
					final int filesResId = intent.getIntExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.musicapp.full.albums.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.musicapp.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.musicapp.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)  &&
										intent.getBooleanExtra("com.example.musicapp.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					
					if (cancelled)
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
					else if (origPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null)
							{
								// All four resource ids must come from the intent, since each
								// defaults to 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = origPlaylist.description;
								expander.category    = origPlaylist.category;
								expander.coverImage  = origPlaylist.coverImage;
								expander.language    = origPlaylist.language;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checks cancellation during expand() before checking for a result, so a
					// cancelled run is never published. When the cancelled flag is set and no
					// expander cancel was seen, no error is sent, because onStartCommand already
					// handled that cancel.
					if (expander != null  &&  expander.isCancelled())
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						// success
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							//Notify that playlist has been expanded
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.example.musicapp.full.albums.Audio162298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							
							notifyIntent.putExtra("com.example.musicapp.full.albums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(notifyIntent);
						}
						
						if (save)
						{
							// save this expanded playlist back to its file
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						// failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// no playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Sent with neither filename nor playlist id, because EXPAND ran before any
					// playlist was loaded.
					broadcastError(null, null);
				}
			}
			else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before the write starts stops onDestroy from cancelling the file
				// while it is being written.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				
				final String filename = intent.getStringExtra("com.example.musicapp.full.albums.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here, because onStartCommand already acted on this CANCEL when it
				// arrived. The intent still passes through the queue.
				;
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, ahead of any queued intents. It sets
	 * the flag, cancels the file and expander in progress, then stops the service. The intent is
	 * still handed to super so the queue handles it as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.example.musicapp.full.albums.Audio162298.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				// To stop load/save/expand operation
				if (playlistFile != null)  playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)  expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
