package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288$18 implements Runnable
{
  
  Audio162288$18( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }
  
  final Audio162288 activity;
  final AudioItem item;
  
	/**
	 * Same fields as the details callback, but saveTrackInfo runs before they are cleared, so it
	 * stores the values held beforehand.
	 */
	@Override
	public final void run()
	{
    activity.removeDialog( 3 );
    activity.setContentTitle();
    activity.saveTrackInfo();
    activity.trackUrl = item.url;
    activity.artist = "";
    activity.album = "";
    activity.title = "";
    activity.lyrics = "";
    activity.coverUrl = item.coverUrl;
    activity.updateTrackInfo();
    activity.hasTrackInfo = true;
    activity.showDialog( 2 ); 
	}
  
}
