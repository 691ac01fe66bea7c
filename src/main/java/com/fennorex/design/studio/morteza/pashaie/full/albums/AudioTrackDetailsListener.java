/*
 * Takes track details for one AudioItem and shows them in the owning Audio162291's track-info
 * dialog. It removes dialog 3, clears the timed message, fills the activity's track-info fields,
 * rebuilds the text with setTrackInfoText and shows dialog 2.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackDetailsListener implements TrackInfoListener
{
    final Audio162291 activity;

    final AudioItem                  item;

    AudioTrackDetailsListener(final Audio162291 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackDetails(final TrackDetails trackDetails)
    {
        activity.removeDialog(3);
        activity.removeTimedMessage();
        activity.mTrackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the item's
        // own title and description.
        if (trackDetails != null)
        {
            activity.mTrackInfoArtist = trackDetails.artist;
            activity.mTrackInfoAlbum = trackDetails.album;
            activity.mTrackInfoYear = trackDetails.year;
        }
        else
        {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
