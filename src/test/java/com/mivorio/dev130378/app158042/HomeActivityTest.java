/*
 * Checks the start screen's list. The entry count must match the home_classes array, the first
 * entry must be Radio6019's title, and clicking an entry must fire the intent for its screen. The
 * helper open builds its own activity, clicks the row whose item equals the given title, and
 * returns the next started-activity intent that Robolectric records. The email test uses it to
 * check the SENDTO intent's mailto data and its address, subject and text extras against string
 * resources.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Clicks the start screen's entry with the given title and returns the intent it fired. */
    static Intent open(String title) {
        // Each call builds and sets up a new HomeActivity, so the returned intent comes from that
        // instance, not the caller's.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals against the title, so the adapter's entries are
            // expected to be the title strings themselves.
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                // Returns at the first match, so a duplicated title would only ever reach its
                // first row.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Reached only when no row equals the title; the message names the missing entry.
        throw new AssertionError("No entry " + title);
    }

    @Test
    public void listsTheScreensAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // One row per name in home_classes.
        assertEquals(home.getResources().getStringArray(R.array.home_classes).length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Prints each entry; nothing asserts on this output.
            System.out.println("Start screen entry " + i + ": " + list.getItemAtPosition(i));
        }
        assertEquals(home.getString(R.string.Radio6019_activity_title), list.getItemAtPosition(0));

        Intent intent = open(home.getString(R.string.Rss21552_activity_title));
        assertEquals(Rss21552.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void emailEntryOpensTheComposerWithTheThreeStrings() {
        // Not set up: this instance is only used for getString, while open builds and sets up its
        // own activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        Intent intent = open(home.getString(R.string.Email3080_activity_title));
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The data is "mailto:" followed by the address, and EXTRA_EMAIL holds that same address
        // as a one-element array.
        assertEquals("mailto:" + home.getString(R.string.Email3080_address), intent.getDataString());
        assertArrayEquals(new String[] { home.getString(R.string.Email3080_address) },
                intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.Email3080_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email3080_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
