/*
 * Opens the launcher activity, finds its entry list and checks that the last row opens the app's
 * store page through a market link and that the first menu item starts the preferences screen.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The list is taken as the first child of the content frame, so it must stay the root of the
     * launcher's content view.
     */
    static ListView entries(Activity000 activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsEntriesAndOpensStoreLinkAndSettings() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        ListView list = entries(activity);
        int storeRow = list.getCount() - 1;
        assertEquals("Open store page", list.getItemAtPosition(storeRow));

        // A null row view is passed, so the click must be handled by position alone.
        list.performItemClick(null, storeRow, storeRow);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fennorex.design.studio.morteza.pashaie.full.albums",
                store.getDataString());

        // Menu.FIRST is the id of the menu item that opens settings.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
