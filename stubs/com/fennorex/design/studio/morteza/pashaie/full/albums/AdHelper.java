package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app is built without one, so no ad is ever loaded or shown. Its
 * interstitial is never ready, so show() runs the pending action at once.
 */
public class AdHelper extends InterstitialHelperBase {
    static void setupContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }

    static void releaseAd() {
    }

    @Override
    protected int getState() {
        return ActionTiming.AFTER_SHOW;
    }

    @Override
    protected boolean canShow(Activity currentActivity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity currentActivity) {
        return false;
    }
}
