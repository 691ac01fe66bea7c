/*
 * Shows the track-info dialog for an item that has no fetched details. It takes the same steps as
 * AudioTrackDetailsListener does for a null result: the item's title and description, blank
 * artist, album, year and shoutcast fields, then dialog 2.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class AudioTrackInfoFallback implements Runnable
{
    final Audio162291 activity;

    final AudioItem                  item;


    AudioTrackInfoFallback(final Audio162291 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeTimedMessage();
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
