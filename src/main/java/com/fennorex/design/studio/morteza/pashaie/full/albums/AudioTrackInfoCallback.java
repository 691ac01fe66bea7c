package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackInfoCallback implements TrackInfoTask.TrackInfoCallback
{
    final Audio162291 this$0;

    final AudioItem item;

    AudioTrackInfoCallback(final Audio162291 this$0, final AudioItem item)
    {
    	super();
        this.this$0 = this$0;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(final String html, final int code)
    {
        // Only codes -3 and -1 store the returned html on the owner; any other code is ignored.
        switch (code)
        {
            case -3:
            case -1:
                this$0.mLastFetchedHtml = html;
                break;
        }
    }

}
