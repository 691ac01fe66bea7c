package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288$16 implements MetadataTask.TrackInfoCallback
{
  
  Audio162288$16( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }

  final Audio162288 activity;
  final AudioItem item;
	@Override
	public final void onTrackInfo( TrackInfo info ) {  
    activity.showTrackInfo( item, info ); }
	@Override
	public final void onError( String message, int error ) {
    // Only codes -3 and -1 keep the message. Other errors are dropped silently.
    switch( error ) {
      case -3: 
      case -1: activity.lastHtml = message; break;
      default: break; } }

}
