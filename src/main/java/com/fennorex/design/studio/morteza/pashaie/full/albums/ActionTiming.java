package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * When an interstitial's pending action runs.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISS = 2;
    static final int ON_DISMISS_OR_CLOSE = 3;
}
