package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * Told of the tags of an asset or remote file; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackDetails(TrackDetails details);
}
