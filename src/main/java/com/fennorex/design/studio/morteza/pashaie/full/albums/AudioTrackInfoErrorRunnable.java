/*
 * Runs when track info cannot be fetched: it removes dialog 3 from the activity and shows a long
 * toast saying so.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
    final Audio162291 activity;


    AudioTrackInfoErrorRunnable(final Audio162291 activity)
    {
        this.activity = activity;
    }


    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
