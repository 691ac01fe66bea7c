package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackInfoFallback implements Runnable
{
    final Audio162291 this$0;

    final AudioItem                  item;


    AudioTrackInfoFallback(final Audio162291 this$0, final AudioItem item)
    {
    	super();
        this.this$0 = this$0;
        this.item = item;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.removeTimedMessage();
        this$0.mTrackInfoTitle = item.title;
        this$0.mTrackInfoArtist = "";
        this$0.mTrackInfoAlbum = "";
        this$0.mTrackInfoYear = "";
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = item.description;
        this$0.setTrackInfoText();
        this$0.mShowingTrackInfo = true;
        this$0.showDialog(2);
    }
}
