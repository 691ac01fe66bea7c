/*
 * Checks that an interstitial's follow-up action runs exactly once, at the moment its timing
 * setting picks. A stub subclass is always able, ready and successful at showing, so show always
 * reaches the ad. The test then fires the dismiss and close callbacks in turn and counts runs
 * after each.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * An interstitial that is shown, with a given timing.
     */
    static class Shown extends InterstitialHelperBase {
        /**
         * The value getState returns, one of the ActionTiming constants.
         */
        final int timing;

        Shown(int timing) {
            this.timing = timing;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShow(Activity currentActivity) {
            return true;
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected boolean tryShow(Activity currentActivity) {
            return true;
        }
    }

    @Test
    public void actionRunsOnceAsTheTimingSays() {
        // Each row is a timing, then the expected run count after show, after dismiss and after
        // close. Show-side timings run during show, dismiss timings run at dismiss, and no later
        // callback runs the action again.
        int[][] runsAfterShowDismissClose = {
                {ActionTiming.BEFORE_SHOW, 1, 1, 1},
                {ActionTiming.AFTER_SHOW, 1, 1, 1},
                {ActionTiming.ON_DISMISS, 0, 1, 1},
                {ActionTiming.ON_DISMISS_OR_CLOSE, 0, 1, 1},
        };
        for (int[] expected : runsAfterShowDismissClose) {
            AtomicInteger runs = new AtomicInteger();
            Shown interstitial = new Shown(expected[0]);
            // A null activity is passed because the stub's checks ignore it.
            assertTrue(interstitial.show(null, runs::incrementAndGet));
            assertEquals(expected[1], runs.get());
            interstitial.onAdDismissed();
            assertEquals(expected[2], runs.get());
            interstitial.onAdClosed();
            assertEquals(expected[3], runs.get());
        }
        // A close with no dismiss before it: ON_DISMISS_OR_CLOSE runs on it, while ON_DISMISS
        // leaves the shared counter at 1.
        AtomicInteger runs = new AtomicInteger();
        Shown closable = new Shown(ActionTiming.ON_DISMISS_OR_CLOSE);
        closable.show(null, runs::incrementAndGet);
        closable.onAdClosed();
        assertEquals(1, runs.get());
        Shown notOnClose = new Shown(ActionTiming.ON_DISMISS);
        notOnClose.show(null, runs::incrementAndGet);
        notOnClose.onAdClosed();
        assertEquals(1, runs.get());
    }
}
