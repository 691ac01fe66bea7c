/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio162298 activity;

	TrackInfoErrorTask(Audio162298 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
