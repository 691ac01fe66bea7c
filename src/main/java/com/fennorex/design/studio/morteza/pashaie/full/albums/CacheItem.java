package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * One cached track: its status, whether its file is there, the file and the stored position.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemState status = CacheItemState.NONE;
    public boolean available;
    String filePath = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
