package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackDetailsListener implements TrackInfoListener
{
    final Audio162291 this$0;

    final AudioItem                  item;

    AudioTrackDetailsListener(final Audio162291 paramaudio, final AudioItem paramaudioitem)
    {
    	super();
        this$0 = paramaudio;
        item = paramaudioitem;
    }


    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every field is set, so it
     * displays this track's values. Null details clear artist, album and year so the previous
     * track's values never appear.
     */
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails)
    {
        this$0.removeDialog(3);
        this$0.removeTimedMessage();
        this$0.mTrackInfoTitle = item.title;
        if (trackDetails != null)
        {
            this$0.mTrackInfoArtist = trackDetails.artist;
            this$0.mTrackInfoAlbum = trackDetails.album;
            this$0.mTrackInfoYear = trackDetails.year;
        }
        else
        {
            this$0.mTrackInfoArtist = "";
            this$0.mTrackInfoAlbum = "";
            this$0.mTrackInfoYear = "";
        }
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = item.description;
        this$0.setTrackInfoText();
        this$0.mShowingTrackInfo = true;
        this$0.showDialog(2);
    }
}
