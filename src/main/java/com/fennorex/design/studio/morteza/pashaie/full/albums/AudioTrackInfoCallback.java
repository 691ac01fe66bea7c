/*
 * Passes the result of a track-info lookup for one AudioItem to the owning Audio162291. A
 * successful TrackInfo goes to showTrackInfo together with the item; an error only records the
 * failing uri on the activity.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackInfoCallback implements TrackInfoTask.TrackInfoCallback
{
    final Audio162291 activity;

    final AudioItem item;

    AudioTrackInfoCallback(final Audio162291 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(final String uri, final int code)
    {
        // Only codes -3 and -1 store the stream uri on the owner; any other code is ignored.
        switch (code)
        {
            case -3:
            case -1:
                activity.mLastBad7Html = uri;
                break;
        }
    }

}
