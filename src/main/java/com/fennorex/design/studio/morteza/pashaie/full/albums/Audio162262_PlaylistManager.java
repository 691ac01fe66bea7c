/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. Every status change is written to private SharedPreferences
 * under the key STATUS, so the static queries can read the state from any context. LOAD reads a
 * file, checks its age and publishes the result as the static current playlist. EXPAND builds a
 * new playlist from that current one plus four string-array resources and may then save it, and
 * SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main thread,
 * because queued intents only reach onHandleIntent one at a time.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162262_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance and is visible to callers through
	 * getCurrentPlaylist; the service replaces it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio162262_PlaylistManager() 
  { super( "Audio162262_PlaylistManager" ); }
	
	/**
	 * Returns null until a load or expansion has succeeded or setCurrentPlaylist has been called.
	 */
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	/**
	 * This and the next two checks read the persisted status rather than the field, so they work
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) 
	{ 
		PlaylistStatus status = getPlaylistStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding( ContextWrapper context ) 
	{
		PlaylistStatus status = getPlaylistStatus( context );
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) 
	{
		PlaylistStatus status = getPlaylistStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf needs the stored text to be a
	 * constant name, which setStatus provides by writing name().
	 */
	static PlaylistStatus getPlaylistStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager", MODE_PRIVATE );
		if( settings != null && settings.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{ currentPlaylist = playlist; }
 	
	@Override 
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy()
	{
		// A write in progress is left alone while saving, so a save is not cut short; reads and
		// non-save writes are marked cancelled.
		if( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isReading() || playlistFile.isWriting() ) ) 
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. With maxAge
	 * 86400000 and a file timestamp 90000000 ms before now, age 90000000 exceeds maxAge, so the
	 * status becomes STALE. A timestamp in the future gives a negative age, which is also stale
	 * unless maxAge is non-positive. On cancel or failure the status stays as the caller left it.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
	  Playlist playlist = null;
	  if( ( playlistFile = new Playlist.PlaylistFile() ) != null )
	    try
	    {
	    	// Taken before opening, so the time spent reading does not add to the measured age.
	    	long now = System.currentTimeMillis();
	      playlistFile.open( this, filename );
	      if( playlistFile.isCancelled() || playlistFile.hasFailed() ) playlist = null;
	      else {
	      	long age = now - playlistFile.timestamp;
	      	// a non-positive maximum age accepts a playlist of any age
	      	if( maxAge <= 0 || age >= 0 && age <= maxAge ) {
	      		playlist = playlistFile.createPlaylist( this );
	     			setStatus( PlaylistStatus.FRESH );
	      	} else { setStatus( PlaylistStatus.STALE ); }
	      }
	    } catch( FileNotFoundException fnfe ) {
	    	setStatus( PlaylistStatus.NOT_FOUND );
	    } catch( IOException ioe ) { ioe.printStackTrace();
	    	setStatus( PlaylistStatus.ERROR_LOADING );
	    }
	  return playlist;
  }

  /**
   * A null or empty filename, a null playlist or an IOException all fall through to ERROR_SAVING
   * and an error broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
  	if( playlist != null && filename != null && !"".equals( filename ) ) {
   		setStatus( PlaylistStatus.SAVING );
  		if( ( playlistFile = new Playlist.PlaylistFile( playlist ) ) != null )
  			try
  			{
  			  playlistFile.write( this, filename );
  	   		setStatus( PlaylistStatus.SAVED );
   				Intent intent = new Intent();
    			intent.setAction( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    			intent.addCategory( Intent.CATEGORY_DEFAULT );
    			intent.putExtra(  "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", filename );
    			sendBroadcast( intent );
    			// Returning here keeps a successful save from reaching the error path below.
    			return;
  			} catch( IOException ioe ) { ioe.printStackTrace(); }
  	}
  	setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
  }
  
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null ) {
			String action = intent.getAction();
			if( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME" );
				// The default of 86400000 ms is 24 hours.
				long maxage = intent.getLongExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if( filename != null && !"".equals( filename ) ) {
					Playlist playlist = loadPlaylist( filename, maxage );
					// Checked after the load because a CANCEL can arrive mid-read; a cancel wins
					// even if a playlist was read.
					if( cancelled || 
							( playlistFile != null && playlistFile.isCancelled() ) ||
		        	( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if( playlist != null ) {
						if( playlist != null ) {
			    		Intent result = new Intent();
		    			result.setAction( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		    			result.addCategory( Intent.CATEGORY_DEFAULT );
		    			setCurrentPlaylist( playlist );
		    			result.putExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", filename );
		    			sendBroadcast( result );
						}
					} else {
	   				// Carries the status loadPlaylist left behind, so receivers can tell a stale
	   				// file from a missing or unreadable one.
	   				Intent result = new Intent();
	    			result.setAction( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
	    			result.addCategory( Intent.CATEGORY_DEFAULT );
	    			result.putExtra(  "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.STATUS", status.name() );
	    			result.putExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", filename );
	    			sendBroadcast( result );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.EXPAND".equals( action ) ) { 
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				boolean savePlaylist = false;
				// A local copy, so a change to the static field does not swap the playlist partway
				// through expansion.
				Playlist current = currentPlaylist;
				if( current != null ) {
					playlistId = current.id;
					int filesResId = intent.getIntExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int tracktypesResId = intent.getIntExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					filename = intent.getStringExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME" );
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					savePlaylist = !"".equals( filename ) &&  
							intent.getBooleanExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// If a cancel came in before expansion began, the error is broadcast here and
					// the later !cancelled test stops a second broadcast.
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
					} else if( current != null ) {
						Resources res = getResources();
						if( res != null ) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander( current.id, current.title );
							if( expander != null ) {
								String[] filesArr = res.getStringArray( filesResId );
								String[] titlesArr = res.getStringArray( titlesResId ); 
								String[] descriptionsArr = res.getStringArray( descriptionsResId );
								String[] tracktypesArr = res.getStringArray( tracktypesResId );
				        // The copied metadata lets the expanded playlist keep the current one's
				        // date, link, author and url.
				        expander.date = current.date;
				        expander.link = current.link;
				        expander.author = current.author;
				        expander.url = current.url;
								playlist = expander.expand( filesArr, titlesArr, descriptionsArr, tracktypesArr ).build();
							}
						}
					}

	    		// An expander cancelled during expand reports CANCELLED_EXPANDING even if a
	    		// playlist was built.
	    		if( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if( playlist != null ) {
			    		Intent result = new Intent();
		    			result.setAction( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		    			result.addCategory( Intent.CATEGORY_DEFAULT );
		    			setCurrentPlaylist( playlist );
		    			result.putExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
		    			sendBroadcast( result );
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						if( savePlaylist ) savePlaylist( playlist, filename );
					} else if( !cancelled ) { 
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else { 
					// No current playlist exists to expand, so the error carries no playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME" );
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.CANCEL".equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field is set first so broadcastError reports the new status. commit writes the
	 * preference synchronously, so a static status query made right afterwards sees it.
	 */
	private void setStatus( PlaylistStatus newstatus )
	{
		status = newstatus;
		SharedPreferences settings = getSharedPreferences( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager", MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( "STATUS", newstatus.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent result = new Intent();
		result.setAction( "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.broadcast.ERROR" );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtra(  "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.STATUS", status.name() );
		if( filename != null )
			result.putExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.FILENAME", filename );
		if( playlistId != null )
			result.putExtra( "com.fennorex.design.studio.morteza.pashaie.full.albums.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		sendBroadcast( result );	
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{

		// This runs before the intent is queued, so a cancel reaches the running file or expander
		// without waiting. The intent still goes to super, and onHandleIntent ignores CANCEL.
		if( intent != null && "com.fennorex.design.studio.morteza.pashaie.full.albums.Audio162262.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;
			if( playlistFile != null ) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if( expander != null ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
