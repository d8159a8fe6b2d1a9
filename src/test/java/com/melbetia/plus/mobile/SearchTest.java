/*
 * Tests the search screen by opening home with the welcome already finished, tapping Search to
 * reach MobileSearchActivity, submitting queries through its SearchView and reading the
 * RecyclerView adapter's item count. The counts assert one row more than the matches, so three
 * matches give 4, and the paged query gives six results first and twelve after scrolling. Each
 * test ends by destroying every screen it started.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Runs after every test, failed ones too; without it a singleTop or singleTask screen left
     * open would take the next test's intent instead of a new activity.
     */
    @After public void close() {
        Screen.close();
    }

    private static Activity search() {
        // Screen.home waits for the feed to load, and tap climbs to the nearest clickable
        // ancestor, clicks it, idles 300 ms and follows any started intent, so the newest screen
        // comes back.
        Activity search = Screen.tap(Screen.home(), "Search");
        assertTrue(search instanceof MobileSearchActivity);
        return search;
    }

    private static void submit(Activity search, String query) {
        // Passing true submits the query as the keyboard's search key would, and the idle lets the
        // main looper deliver the loaded results.
        Screen.first(search, SearchView.class).setQuery(query, true);
        Screen.idle(300);
    }

    private static int rows(Activity search) {
        // Counts every adapter item, laid out or not, so rows scrolled off screen still count.
        return Screen.first(search, RecyclerView.class).getAdapter().getItemCount();
    }

    /** A fresh screen is not loading; matches and only those, a second page at the end, the empty message, a result opens the player. */
    @Test public void searchPagesAndOpens() {
        Activity search = search();
        // Checked before any query, when no load has started.
        assertFalse(Screen.shows(search, "Loading videos…"));
        submit(search, "pasta");
        assertTrue(Screen.shows(search, "Fresh pasta with three ingredients") && Screen.shows(search, "The best tomato sauce for pasta"));
        assertEquals(1 + 3, rows(search));

        submit(search, "north trail");
        assertEquals(1 + 6, rows(search));
        Screen.first(search, RecyclerView.class).scrollBy(0, 100_000);
        // Scrolling far past the end asks for the next page; waitFor idles up to 500 times 20 ms
        // until the count reaches 1 + 12.
        assertTrue(Screen.waitFor(() -> rows(search) == 1 + 12));

        submit(search, "zebra");
        assertTrue(Screen.shows(search, "No videos to show yet."));

        submit(search, "kayak");
        // Tap returns the newest screen the click started, here the player.
        Activity player = Screen.tap(search, "River canyon by kayak");
        assertTrue(player instanceof MobilePlaybackActivity);
    }

    /** Recent queries: a repeat within 1.5 s is one search, blanks do nothing, at most 8 newest first, and Clear empties them. */
    @Test public void recentQueryRules() {
        Activity search = search();
        submit(search, "north trail");
        Screen.first(search, RecyclerView.class).scrollBy(0, 100_000);
        // This result is not asserted; it only sets up 13 rows, so that a new search would show up
        // as a drop to 7.
        Screen.waitFor(() -> rows(search) == 13);
        // The padded repeat should count as the same query, and the blank one should be ignored,
        // so the 13 rows stay.
        submit(search, " north trail ");
        submit(search, "   ");
        assertEquals(13, rows(search));

        // Nine queries against a limit of eight push out query 1, and north trail is older still.
        for (int i = 1; i <= 9; i++) submit(search, "query " + i);
        // Passing false clears the text without submitting it.
        Screen.first(search, SearchView.class).setQuery("", false);
        assertTrue(Screen.shows(search, "Search again for query 9"));
        assertTrue(Screen.shows(search, "Search again for query 2"));
        assertFalse(Screen.shows(search, "Search again for query 1"));
        assertFalse(Screen.shows(search, "Search again for north trail"));
        Screen.tap(search, "Clear recent searches");
        assertFalse(Screen.shows(search, "Search again"));

        Screen.tap(search, "Search by voice");
        assertEquals("Voice search is unavailable on this device", ShadowToast.getTextOfLatestToast());
    }

    /** Opened from the player's menu, search is a bottom sheet. */
    @Test public void sheetOverPlayer() {
        Activity sheet = Screen.start(new Intent(Screen.app(), MobileSearchActivity.class).putExtra("over_player", true));
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        // The sheet's height is 65 percent of the display height, rounded, so an 800 px display
        // gives 520 px.
        assertEquals(Math.round(sheet.getResources().getDisplayMetrics().heightPixels * 0.65f), sheet.getWindow().getAttributes().height);
    }
}
