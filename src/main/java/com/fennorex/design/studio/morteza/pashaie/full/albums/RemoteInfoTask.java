/*
 * Reads the artist, album and year tags of the first address given off the main thread, then
 * passes them to the listener on the main thread. doInBackground opens a retriever and turns any
 * RuntimeException into a null result. It releases the retriever on every path, and onPostExecute
 * delivers the result, null included.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one that takes http(s) addresses.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return details(retriever);
        } catch (RuntimeException e) {
            // A failed open or read gives null, which the listener takes as tags that could not be
            // read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }

    static TrackDetails details(MediaMetadataRetriever retriever) {
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Release errors are swallowed so the finally block never replaces doInBackground's result
     * with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
