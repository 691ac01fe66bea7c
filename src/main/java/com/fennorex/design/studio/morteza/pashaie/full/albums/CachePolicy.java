package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.os.Environment;

/**
 * When tracks may be cached: only while external storage is mounted.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued entries are to be downloaded now.
     */
    public static boolean resumeQueuedDownloads() {
        return isEnabled();
    }
}
