/*
 * Does what ShowTrackInfoTask does but also takes artist, album and year from the received
 * TrackDetails.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class TrackDetailsListener implements TrackInfoListener {

	final AudioItem item;
	final Audio162298 activity;

	TrackDetailsListener(Audio162298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackDetails(TrackDetails trackInfo) {
		activity.removeDialog(3);
		activity.removeTimedMessage();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
