package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * Plays a playlist's tracks.
 */
public class AudioService {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
