/*
 * A Runnable that removes dialog 3 from the given activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.widget.Toast;

final class Audio162288_TrackInfoError implements Runnable
{
  
  Audio162288_TrackInfoError( Audio162288 act ) { this.activity = act; }
  
  final Audio162288 activity;
  
	@Override
	public final void run()
	{
    activity.removeDialog( 3 );
    Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
  
}
