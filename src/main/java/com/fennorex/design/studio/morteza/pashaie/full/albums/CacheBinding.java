package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * The audio cache's items, keyed by source URI: their status, availability, cached file path and
 * stored position. Every setter starts tracking an unknown URI.
 */
public interface CacheBinding {
    interface CacheListener {
        void onStatusChanged(String filePath, CacheItem.CacheItemState status);
    }

    CacheItem getItem(String from);

    String getCacheDirPath();

    void setListener(CacheBinding.CacheListener changeListener);

    void setProgress(String from, int progress);

    void setProgressAndStatus(String from, int progress, CacheItem.CacheItemState status);

    void setStatus(String from, CacheItem.CacheItemState status);

    void setFilePath(String from, String filePath);

    void setAvailable(String from, boolean availability);

    boolean isTracked(String from);

    boolean isDownloaded(String from);

    CacheItem.CacheItemState getStatus(String from);

    String getFilePath(String from);

    String getFileName(String urlMaybe);

    String createFilePath(String uriString);
}
