package com.ralneto.laguqosidahmodernoffline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes while resumed and refreshes the matching ListPreference.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Needs the manager created in super.onCreate, so an earlier call fails at once.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        boolean changed;
        // Inflate the preference screen and bind it once the fragment is ready.
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        // Only a different screen replaces the current one and counts as a change.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            this.b = true;
            // Message 1 is posted at most once: only when c_3 is set and none is already queued.
            if (this.c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The key must name a ListPreference, or the cast throws.
        this.playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        // Registered on resume and removed on pause, so changes are handled only while the screen
        // is visible.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys with no preference on this screen, or of another type, are ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }
}
