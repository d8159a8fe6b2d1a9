/*
 * Robolectric checks of the channel screens reached from a video card's menu and from search. Each
 * test starts on the home screen, and the menu helper opens a card's action menu, so the channel
 * page, the uploads list and the empty channel are all reached the way a user gets there.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @After public void close() {
        Screen.close();
    }

    /**
     * Clicks the card's "More actions" button, waits 300 ms for the menu to open, and returns the
     * screen reached from home.
     */
    private static Activity menu(String title) {
        Activity home = Screen.home();
        Screen.find(home, "More actions for " + title).performClick();
        Screen.idle(300);
        return Screen.follow(home);
    }

    /** The card menu opens the presenter's menu; Open channel shows that channel's Shorts and videos under its name, pages the videos to the last, and a video plays. */
    @Test public void channelPage() {
        Activity menu = menu("Crossing the high pass at dawn");
        assertTrue(menu instanceof MobileDialogActivity);
        // The menu must hold the channel and download actions.
        assertTrue(Screen.shows(menu, "Channel uploads") && Screen.shows(menu, "Download for offline"));
        Activity channel = Screen.tap(menu, "Open channel");
        assertTrue(channel instanceof MobileChannelActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(channel, "Sunrise from the ridge #shorts")));
        assertTrue(Screen.shows(channel, "North Trail"));
        // The other channel's name missing shows the page lists only this channel's items.
        assertFalse(Screen.shows(channel, "Kitchen Lab"));
        // Shorts and Videos, each with its heading.
        RecyclerView list = Screen.first(channel, RecyclerView.class);
        // A heading, three Shorts, a heading and the first page of six videos make 11 rows.
        assertEquals(1 + 3 + 1 + 6, list.getAdapter().getItemCount());
        // Scrolling far past the end makes the list load the next page, after which the videos
        // total eight, 13 rows.
        list.scrollBy(0, 100_000);
        assertTrue(Screen.waitFor(() -> list.getAdapter().getItemCount() == 1 + 3 + 1 + 8));
        // The video is scrolled into view before the tap.
        Screen.reveal(channel, "What I learned after 100 trail days");
        assertTrue(Screen.tap(channel, "What I learned after 100 trail days") instanceof MobilePlaybackActivity);
    }

    /** Uploads newest first, paged. */
    @Test public void uploadsPage() {
        Activity uploads = Screen.tap(menu("Crossing the high pass at dawn"), "Channel uploads");
        assertTrue(uploads instanceof MobileUploadsActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(uploads, "North Trail")));
        RecyclerView list = Screen.first(uploads, RecyclerView.class);
        // One row before the six videos of the first page.
        assertEquals(1 + 6, list.getAdapter().getItemCount());
        // A smaller top coordinate means listed higher, so the newer upload comes first.
        assertTrue(Screen.top(Screen.find(uploads, "Crossing the high pass at dawn")) < Screen.top(Screen.find(uploads, "Night train to the northern lakes")));
        list.scrollBy(0, 100_000);
        assertTrue(Screen.waitFor(() -> list.getAdapter().getItemCount() == 1 + 8));
    }

    /** A channel without videos, found by search, shows the empty message. */
    @Test public void emptyChannel() {
        Activity search = Screen.tap(Screen.home(), "Search");
        // Submits the query at once, as pressing search would.
        Screen.first(search, SearchView.class).setQuery("quiet room", true);
        Screen.idle(300);
        Activity channel = Screen.tap(search, "Quiet Room");
        assertTrue(channel instanceof MobileChannelActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(channel, "No videos to show yet.")));
    }
}
