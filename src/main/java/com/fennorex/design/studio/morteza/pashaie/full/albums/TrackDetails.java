package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * The tags of a file; each may be null.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
