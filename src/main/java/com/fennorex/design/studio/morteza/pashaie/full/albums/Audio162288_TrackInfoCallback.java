/*
 * Routes a metadata task's result to the Audio162288 screen. Track info goes to showTrackInfo
 * together with the item it was requested for, and some error codes record the failing uri in
 * lastBad7Html.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class Audio162288_TrackInfoCallback implements MetadataTask.TrackInfoCallback
{
  
  Audio162288_TrackInfoCallback( Audio162288 act, AudioItem itm ) { this.activity = act; this.item = itm; }

  final Audio162288 activity;
  final AudioItem item;
	@Override
	public final void onTrackInfo( TrackInfo info ) {  
    activity.showTrackInfo( item, info ); }
	@Override
	public final void onError( String uri, int error ) {
    // Only codes -3 and -1 keep the uri. Other errors are dropped silently.
    switch( error ) {
      case -3: 
      case -1: activity.lastBad7Html = uri; break;
      default: break; } }

}
