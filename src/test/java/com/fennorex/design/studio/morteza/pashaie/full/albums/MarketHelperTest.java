/*
 * Checks how MarketHelper turns store links into started activities. With activity checking on, an
 * intent starts only when a registered activity matches it, so each test chooses which schemes
 * resolve: none by default, or http through a fake browser. The helper falls back from the store
 * link to the web link and shows a toast when both fail.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketHelperTest {
    private Application app;

    @Before
    public void noAppOpensLinksYet() {
        app = RuntimeEnvironment.getApplication();
        // Without this, Robolectric records any started intent even when nothing could handle it.
        shadowOf(app).checkActivities(true);
    }

    private void browserHandles(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        // Implicit intents carry the default category, so the filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void packageNameComesOnlyFromTheIdOfADetailsLink() {
        // The id is read from a details link wherever it sits among the query parameters; a
        // details link with no id, or a non-details path with one, gives an empty string.
        assertEquals("org.example.app", MarketHelper.extractPackageName("details?id=org.example.app"));
        assertEquals("org.example.app", MarketHelper.extractPackageName("details?hl=en&id=org.example.app&x=1"));
        assertEquals("", MarketHelper.extractPackageName("details?hl=en"));
        assertEquals("", MarketHelper.extractPackageName("developer?id=Example"));
    }

    @Test
    public void webPageOpensWhenNoStoreAppAnswers() {
        browserHandles("http");
        new Market115448().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.fennorex.design.studio.morteza.pashaie.full.albums",
                opened.getDataString());
    }

    @Test
    public void toastWhenNeitherLinkOpens() {
        MarketHelper.openMarket(app, "amzn://apps/org.example.app", "http://www.amazon.com/gp/mas/dl/org.example.app");
        // Nothing is recorded as started, and the failure reaches the user as a toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }
}
