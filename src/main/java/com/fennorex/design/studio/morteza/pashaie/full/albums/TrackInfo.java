package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * A live stream's status, as its server's /7.html page reports it.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The one instance that stands for no information; compared by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
