/*
 * Fills the activity's track info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast, then calls setTrackInfoText and showDialog(2) after removing
 * dialog 3 and any timed message.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio162298 activity;

	ShowTrackInfoTask(Audio162298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.removeTimedMessage();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
