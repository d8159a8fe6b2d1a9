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

    private static Activity menu(String title) {
        Activity home = Screen.home();
        Screen.find(home, "More actions for " + title).performClick();
        Screen.idle(300);
        return Screen.follow(home);
    }

    /** J9: Open channel shows that channel's videos under its name, and a video plays. */
    @Test public void channelPage() {
        Activity channel = Screen.tap(menu("Fresh pasta with three ingredients"), "Open channel");
        assertTrue(Screen.waitFor(() -> Screen.shows(channel, "Sourdough starter from scratch")));
        assertTrue(Screen.shows(channel, "Kitchen Lab"));
        assertFalse(Screen.shows(channel, "North Trail"));
        // Videos and Shorts, each with its heading.
        assertEquals(1 + 6 + 1 + 2, Screen.first(channel, RecyclerView.class).getAdapter().getItemCount());
        assertTrue(Screen.tap(channel, "Sourdough starter from scratch") instanceof MobilePlaybackActivity);
    }

    /** J9: uploads newest first, paged. */
    @Test public void uploadsPage() {
        Activity uploads = Screen.tap(menu("Crossing the high pass at dawn"), "Channel uploads");
        assertTrue(uploads instanceof MobileUploadsActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(uploads, "North Trail")));
        RecyclerView list = Screen.first(uploads, RecyclerView.class);
        assertEquals(1 + 6, list.getAdapter().getItemCount());
        assertTrue(Screen.top(Screen.find(uploads, "Crossing the high pass at dawn")) < Screen.top(Screen.find(uploads, "Night train to the northern lakes")));
        list.scrollBy(0, 100_000);
        assertTrue(Screen.waitFor(() -> list.getAdapter().getItemCount() == 1 + 8));
    }

    /** J9: a channel without videos, found by search, shows the empty message. */
    @Test public void emptyChannel() {
        Activity search = Screen.tap(Screen.home(), "Search");
        Screen.first(search, SearchView.class).setQuery("quiet room", true);
        Screen.idle(300);
        Activity channel = Screen.tap(search, "Quiet Room");
        assertTrue(channel instanceof MobileChannelActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(channel, "No videos to show yet.")));
    }
}
