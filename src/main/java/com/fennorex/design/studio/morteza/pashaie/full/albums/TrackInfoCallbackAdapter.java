package com.fennorex.design.studio.morteza.pashaie.full.albums;

final class TrackInfoCallbackAdapter implements TrackInfoTask.TrackInfoCallback {

	final AudioItem item;
	final Audio162298 activity;

	TrackInfoCallbackAdapter(Audio162298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String uri, int error) {
		// Only error codes -3 and -1 keep the stream uri on the activity. All others are
		// ignored.
		switch(error) {
		case -3:
		case -1:
			activity.lastBad7Html = uri;
			break;
		default:
			break;
		}
	}
}
