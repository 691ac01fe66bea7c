package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference is assigned only in a(), which must have run before onResume.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // This pairs with the unregister in onPause, so the listener never outlives the
            // visible fragment.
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
        Preference preference = a(key);
        // instanceof is false for null, so unknown keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    @Override
    public final void a() {
        // a_4 must exist before the screen can be built.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
        // Replace the current screen if it changed
        boolean result;
        // This is a reference comparison; an equal but new screen still counts as changed.
        if (preferenceScreen != this.a_4.b) {
            if (this.a_4.b != null) {
                this.a_4.b.l();
            }
            this.a_4.b = preferenceScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && preferenceScreen != null) {
            b = true;
            // Message 1 is queued only if one is not already pending.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This reads a_4.b after the replacement above, so it looks in the current screen.
        playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }
}
