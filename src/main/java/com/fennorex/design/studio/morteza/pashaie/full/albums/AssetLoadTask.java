/*
 * Runs in the background through TrackInfoTask. doInBackground points a MediaMetadataRetriever at
 * the asset's slice of its descriptor and reads the tags through RemoteInfoTask.details.
 * onPostExecute then hands the result, or null on failure, to the listener.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the descriptor handed over is closed when done.
 */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoListener listener;

    AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset descriptor can cover only part of
            // a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteInfoTask.details(retriever);
        } catch (RuntimeException e) {
            // A data source the retriever rejects gives null, which the listener receives as no
            // details.
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
