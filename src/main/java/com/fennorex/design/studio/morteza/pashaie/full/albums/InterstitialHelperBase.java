/*
 * Base for interstitial ads that decides when a caller's pending action runs relative to the ad.
 * The decision follows the ActionTiming value from getState(). show() runs the action before or
 * right after showing, or when the ad fails to show. Otherwise it defers it to onAdDismissed or
 * onAdClosed, and AdHelper.releaseAd() follows each path. Static fields shared by every instance
 * track audio playback: one receiver stores the current item when a Paused state arrives while
 * waitingForPause is set.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * One receiver for the whole process; registerReceiver and unregisterReceiver keep it non-null
     * only while registered.
     */
    private static AudioServiceReceiver stateReceiver;
    static Context appContext;
    boolean enabled = true;
    static AudioItem pausedItem;
    static boolean waitingForPause;
    static boolean isPlaying;
    private Runnable pendingAction;

    static void registerReceiver(Context context) {
        // Guard makes repeat calls register nothing more.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.musicplayer.full.albums.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.example.musicplayer.full.albums.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String state = intent.getStringExtra("com.example.musicplayer.full.albums.extra.STATE");
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // accepts nothing else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Only the first Paused after waitingForPause is set stores the item; the
                        // flag is then cleared.
                        if (waitingForPause) {
                            pausedItem = intent.getParcelableExtra("com.example.musicplayer.full.albums.extra.CURRENT_ITEM");
                            waitingForPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so the action runs at most once even when several branches
            // below call this.
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity currentActivity);

    /**
     * With BEFORE_SHOW the action runs before tryShow. With AFTER_SHOW, or if tryShow returns
     * false, it runs right after. For the dismiss timings it stays pending until onAdDismissed or
     * onAdClosed.
     */
    public final boolean show(Activity currentActivity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        // If the action runs before the interstitial...
        if (getState() == ActionTiming.BEFORE_SHOW) {
            // Go ahead and complete now
            runPendingAction();

            // Clean up ad
            AdHelper.releaseAd();
        }

        boolean result = tryShow(currentActivity);

        // If not shown, or the action runs right after showing...
        if (!result || getState() == ActionTiming.AFTER_SHOW) {
            // Go ahead and complete now
            runPendingAction();

            // Clean up ad
            AdHelper.releaseAd();
        }
        return result;
    }

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity currentActivity);

    protected void onActivityPause(final Activity activity) {}

    protected final void onAdDismissed() {
        // Run pending action
        if (getState() == ActionTiming.ON_DISMISS || getState() == ActionTiming.ON_DISMISS_OR_CLOSE) {
            runPendingAction();
        }

        // Clean up ad
        AdHelper.releaseAd();
    }

    protected final void onAdClosed() {
        // Run pending action
        if (getState() == ActionTiming.ON_DISMISS_OR_CLOSE) {
            runPendingAction();
        }

        // Clean up ad
        AdHelper.releaseAd();
    }
}
