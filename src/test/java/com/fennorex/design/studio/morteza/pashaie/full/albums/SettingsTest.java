/*
 * Checks the preferences screen against a stored play mode. The first test writes "STREAM" under
 * DEFAULT_PLAY_MODE in the default shared preferences before the activity is built. It then
 * expects the list preference summary, the action bar title and getDefaultPlayMode to reflect that
 * value, and expects the home item to finish the activity. The second test stores a name with no
 * matching PlayerType and expects getDefaultPlayMode to throw IllegalArgumentException.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void showsChosenPlayModeAndReadsItBack() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before setupActivity creates the
        // screen that reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry label "Stream", not the stored value "STREAM".
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Clicking the home (up) item is what finishes the activity here.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test(expected = IllegalArgumentException.class)
    public void storedNameThatIsNoPlayerTypeIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // The refusal surfaces only when getDefaultPlayMode reads the value; storing it succeeds.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences.getDefaultPlayMode(context);
    }
}
