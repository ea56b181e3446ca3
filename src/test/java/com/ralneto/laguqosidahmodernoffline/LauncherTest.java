/*
 * Checks that the launcher list has one row per entry in Launcher.SCREENS plus one final store
 * row. Each screen row must be labelled with the string of the matching TITLES entry and must
 * start that screen when tapped. The last row must open a view intent for the store page.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensAndTheStoreLinkAndOpensTheOneTapped() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(Launcher.SCREENS.length + 1, list.getCount());
        for (int i = 0; i < Launcher.SCREENS.length; i++) {
            assertEquals(launcher.getString(Launcher.TITLES[i]), list.getItemAtPosition(i));
            // A null view is passed; the tap carries only the position and the id, both equal to
            // i.
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activity started by this tap.
            assertEquals(Launcher.SCREENS[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }

        // The store row follows the screens: with three screens it would be row 3.
        int store = Launcher.SCREENS.length;
        assertEquals("Rate this app in the store", list.getItemAtPosition(store));
        list.performItemClick(null, store, store);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.ralneto.laguqosidahmodernoffline", opened.getDataString());
    }
}
