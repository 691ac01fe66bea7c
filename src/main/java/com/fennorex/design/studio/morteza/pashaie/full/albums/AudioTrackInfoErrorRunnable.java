package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
    final Audio162291 this$0;


    AudioTrackInfoErrorRunnable(final Audio162291 this$0)
    {
    	super();
        this.this$0 = this$0;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
