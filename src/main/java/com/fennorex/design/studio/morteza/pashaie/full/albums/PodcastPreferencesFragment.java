/*
 * Preference fragment built from the podcast_preferences resource that keeps each list
 * preference's summary equal to its chosen entry. The play-mode summary is set on resume. A
 * shared-preferences listener, registered in onResume and removed in onPause, updates summaries
 * while the screen is visible.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference is assigned only in onCreatePreferences(), which must have run before onResume.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with the unregister in onPause, so changes made while paused are not seen
            // until the next resume sets the summary again.
            preferences.registerOnSharedPreferenceChangeListener(PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(PodcastPreferencesFragment.this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key not on this screen, and the instanceof test below is
        // false for null, so such keys are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        // The preference manager must exist before the screen can be built.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This looks in the screen added above.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }
}
