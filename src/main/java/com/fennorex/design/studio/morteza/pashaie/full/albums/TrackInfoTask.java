package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.os.AsyncTask;

/**
 * A background look-up of a track's information, cancelled with cancel(true) when its dialog goes.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Told of a live stream's status: onError before onTrackInfo(null) when it could not be had.
     */
    interface TrackInfoCallback {
        void onTrackInfo(TrackInfo info);

        default void onError(String uri, int error) {
        }
    }
}
