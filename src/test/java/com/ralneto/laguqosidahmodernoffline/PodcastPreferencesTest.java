/*
 * Builds the PodcastPreferences activity and checks its toolbar title, its Up option, and the
 * preference fragment inside the podcast_pref_content container. With nothing stored, the
 * DEFAULT_PLAY_MODE list shows Stream and getDefaultPlayMode returns STREAM. Removing the stored
 * key brings the summary back to Stream, which shows that the summary follows preference changes.
 * Tapping Up finishes the activity.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void showsThePlayModeListWhoseSummaryFollowsTheChoiceAndUpCloses() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The summary is set to a marker first, so that a return to Stream can only come from the
        // preference change that follows.
        playMode.setSummary("changed");
        // commit writes synchronously, so the summary can be checked on the very next line.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("DEFAULT_PLAY_MODE").commit();
        assertEquals("Stream", playMode.getSummary());

        // The home menu id is what the Up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
