/*
 * Fills the Audio162288 screen's track info from the playlist item alone, for when no details are
 * read. It then closes dialog 3, refreshes the info and opens dialog 2.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288_TrackInfoFallback implements Runnable
{
  
  Audio162288_TrackInfoFallback( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }
  
  final Audio162288 activity;
  final AudioItem item;
  
	/**
	 * Same fields as the details callback, with no details: title and description only.
	 */
	@Override
	public final void run()
	{
    activity.removeDialog( 3 );
    activity.setContentTitle();
    activity.trackInfoTitle = item.title;
    // These are blanked rather than left alone, so nothing from a previously shown track remains.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog( 2 ); 
	}
  
}
