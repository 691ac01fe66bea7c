package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * Stand-in for the ad service: the app is built without one, so no ad is ever loaded or shown.
 */
public class AdHelper {
    static void releaseAd() {
    }
}
