package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288$17 implements TrackInfoListener
{

  Audio162288$17( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }
  
  final Audio162288 activity;
  final AudioItem item;
  
  @Override
  public final void onTrackDetails( TrackDetails details )
  {
    activity.removeDialog( 3 );
    activity.setContentTitle();
    activity.trackUrl = item.url;
    // With no details, artist, album and title are cleared rather than kept from the previous
    // track. Lyrics are always cleared.
    if( details != null ) {
      activity.artist = details.artist;
      activity.album = details.album;
      activity.title = details.title;
    } else {
      activity.artist = "";
      activity.album = "";
      activity.title = "";
    }
    activity.lyrics = "";
    activity.coverUrl = item.coverUrl;
    activity.updateTrackInfo();
    activity.hasTrackInfo = true;
    activity.saveTrackInfo();
    activity.showDialog( 2 ); 
  }

}
