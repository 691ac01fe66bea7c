/*
 * Applies a track's read tags to the Audio162288 screen's track-info fields. It then closes dialog
 * 3, refreshes the info and opens dialog 2.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288_TrackDetailsListener implements TrackInfoListener
{

  Audio162288_TrackDetailsListener( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }
  
  final Audio162288 activity;
  final AudioItem item;
  
  @Override
  public final void onTrackDetails( TrackDetails details )
  {
    activity.removeDialog( 3 );
    activity.setContentTitle();
    // The title always comes from the playlist item, not from the tags.
    activity.trackInfoTitle = item.title;
    // With no details, artist, album and title are cleared rather than kept from the previous
    // track. Lyrics are always cleared.
    if( details != null ) {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is blanked for every file track, whether or not details arrived.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog( 2 ); 
  }

}
