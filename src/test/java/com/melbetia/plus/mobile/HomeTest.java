/*
 * Drives the phone home screen under Robolectric through the shared Screen helper and checks what
 * it shows. The tests cover paging, refresh and error retry of the feed, the bottom bar and Shorts
 * grid, the Music section with its Saved list and cap, and how MobileHomeFragment merges
 * VideoGroup updates into one section. The helpers video, group and shown build inputs and read
 * back the labels the feed renders. Every test opens its own home activity, and close runs after
 * each test.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After public void close() {
        Screen.close();
    }

    /**
     * Looked up again on every use, so checks made after a section change see the list shown at
     * that time.
     */
    private static RecyclerView feed(Activity home) {
        return Screen.first(home, RecyclerView.class);
    }

    /** Chips and Home cards, the next page at the end without duplicates, refresh, and the error state's retry. */
    @Test public void feedPagesRefreshesAndRetries() {
        Activity home = Screen.home();
        for (String chip : new String[] {"Home", "Shorts", "Music", "Settings"}) assertTrue(Screen.shows(home, chip));
        // Remembers the first page's size; scrolling far past the end should load exactly six more
        // items, so the count must be firstPage + 6.
        int firstPage = feed(home).getAdapter().getItemCount();
        feed(home).scrollBy(0, 100_000);
        assertTrue(Screen.waitFor(() -> feed(home).getAdapter().getItemCount() > firstPage));
        assertEquals(firstPage + 6, feed(home).getAdapter().getItemCount());
        // Brings the first item of the new page into view so its title can be checked.
        feed(home).scrollToPosition(firstPage);
        Screen.idle(100);
        assertTrue(Screen.shows(home, "Night train to the northern lakes"));

        Screen.idle(1600);
        Screen.tap(home, "Tap to refresh");
        // After a refresh the count drops back to firstPage, so the appended page is gone.
        assertTrue(Screen.waitFor(() -> feed(home).getAdapter().getItemCount() == firstPage));

        // Saves the catalog property and points it at a file that is not there, so loading Shorts
        // fails and the error state shows; finally puts the old value back even if the wait fails.
        String catalog = System.getProperty("melbetia.catalog");
        System.setProperty("melbetia.catalog", "missing.json");
        try {
            Screen.tap(home, "Shorts");
            assertTrue(Screen.waitFor(() -> Screen.shows(home, "Could not load this feed")));
        } finally {
            System.setProperty("melbetia.catalog", catalog);
        }
        // With the catalog restored, Try again must reload Shorts and show its first card.
        Screen.tap(home, "Try again");
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Play Short One-minute tent pitch")));
    }

    /**
     * Counts every view in the window whose label matches text exactly; the test below expects
     * three matches.
     */
    private static int count(Activity activity, String text) {
        int found = 0;
        for (android.view.View view : Screen.views(activity.getWindow().getDecorView())) if (Screen.label(view).equals(text)) found++;
        return found;
    }

    /** The bottom bar opens each section; Subscriptions, hidden from the chips, opens inline; Shorts is a grid without ads and Home has a Shorts shelf. */
    @Test public void bottomBarAndShorts() {
        Activity home = Screen.home();
        assertTrue(Screen.shows(home, "Play Short Sunrise from the ridge #shorts"));
        Screen.tap(home, "Subscriptions");
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Live: soldering Q&A")));
        assertFalse(Screen.shows(home, "Fresh pasta with three ingredients"));
        // The inline chip, the group's heading and the bottom bar item.
        assertEquals(3, count(home, "Subscriptions"));

        Screen.tap(home, "Music");
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Shuffle pick")));
        Screen.tap(home, "Shorts");
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Play Short Tiny screwdriver, big repair")));
        // The Shorts grid must show no ad card.
        assertFalse(Screen.shows(home, "The next ad is a keyboard"));
        RecyclerView grid = feed(home);
        // The first two grid children share a top edge, so they sit side by side in one row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
    }

    /** A group filter, Saved keeps a track across restarts and stops at 200, and Shuffle pick plays a loaded track. */
    @Test public void musicFiltersSavedAndShuffle() {
        Activity home = Screen.home();
        Screen.tap(home, "Music");
        // The wait's result is not asserted; the tap that follows fails if the group never
        // appears.
        Screen.waitFor(() -> Screen.shows(home, "Harbor Brass"));
        Screen.tap(home, "Harbor Brass");
        assertTrue(Screen.shows(home, "Lighthouse waltz"));
        assertFalse(Screen.shows(home, "Rainy window"));

        // The overflow menu's item 1 must be Save to Music; clicking it saves the track.
        Screen.tap(home, "More actions for Lighthouse waltz");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save to Music", shadowOf(menu).getItems()[1]);
        shadowOf(menu).clickOnItem(1);
        // A fresh launch must still list the saved track under Saved, so the save outlives the
        // activity.
        Activity again = Screen.launch();
        Screen.waitFor(() -> Screen.shows(again, "Music"));
        Screen.tap(again, "Music");
        Screen.waitFor(() -> Screen.shows(again, "Saved"));
        Screen.tap(again, "Saved");
        assertTrue(Screen.shows(again, "Lighthouse waltz"));
        assertFalse(Screen.shows(again, "Fog horn blues"));

        // Writes 199 filler entries into saved_music; with the one saved track that makes 200, so
        // saving another track must fail with the full toast.
        for (int i = 0; i < 199; i++) Screen.app().getSharedPreferences("saved_music", Context.MODE_PRIVATE).edit().putString("x" + i, "{}").apply();
        Screen.tap(again, "Discover");
        Screen.tap(again, "More actions for Fog horn blues");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved Music is full"));

        Activity player = Screen.tap(again, "Shuffle pick");
        assertTrue(player instanceof MobilePlaybackActivity);
    }

    /** The merge rules of the feed: sync replaces in place, remove by author empties a group, prepend and append keep order. */
    @Test public void groupUpdateRules() {
        Activity home = Screen.home();
        // The home fragment is found by its tag phone_home so updates can be pushed into it
        // directly.
        MobileHomeFragment fragment = (MobileHomeFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("phone_home");
        Video a = video("aaaaaaaaaaa", "Ann"), b = video("bbbbbbbbbbb", "Ben"), c = video("ccccccccccc", "Ann");
        // Trace with section id 1: replace gives a,b; append b,c skips the b already there, giving
        // a,b,c; prepend c raises the count to 4; removing by the first author drops a and every
        // c, leaving b; sync swaps b in place with its new author; remove b leaves the fragment
        // empty.
        fragment.updateSection(group(1, VideoGroup.ACTION_REPLACE, a, b));
        fragment.updateSection(group(1, VideoGroup.ACTION_APPEND, b, c));
        assertEquals(Arrays.asList("aaaaaaaaaaa/Ann", "bbbbbbbbbbb/Ben", "ccccccccccc/Ann"), shown(home));
        fragment.updateSection(group(1, VideoGroup.ACTION_PREPEND, c));
        assertEquals(4, shown(home).size());
        fragment.updateSection(group(1, VideoGroup.ACTION_REMOVE_AUTHOR, video("zzzzzzzzzzz", "Ann")));
        assertEquals(Arrays.asList("bbbbbbbbbbb/Ben"), shown(home));
        fragment.updateSection(group(1, VideoGroup.ACTION_SYNC, video("bbbbbbbbbbb", "Bea")));
        assertEquals(Arrays.asList("bbbbbbbbbbb/Bea"), shown(home));
        fragment.updateSection(group(1, VideoGroup.ACTION_REMOVE, video("bbbbbbbbbbb", null)));
        assertTrue(fragment.isEmpty());
    }

    private static Video video(String id, String author) {
        // The title is id/author, so the More actions label of each card carries both and shown()
        // can read them back; the author is set on the field after parsing.
        Video video = Video.fromString("{\"videoId\":\"" + id + "\",\"title\":\"" + id + "/" + author + "\"}");
        video.author = author;
        return video;
    }

    private static VideoGroup group(int id, int action, Video... videos) {
        // Every group built here gets the same id, so each update in the test targets one section,
        // with the action set afterwards.
        VideoGroup group = VideoGroup.from(new ArrayList<>(Arrays.asList(videos)), null, 0);
        group.setId(id);
        group.setAction(action);
        return group;
    }

    private static List<String> shown(Activity home) {
        // Idles 40 ms so the last update is laid out, then collects the labels in view order;
        // substring(17) drops the "More actions for " prefix.
        Screen.idle(40);
        List<String> result = new ArrayList<>();
        for (android.view.View view : Screen.views(home.getWindow().getDecorView())) {
            String label = Screen.label(view);
            if (label.startsWith("More actions for ")) result.add(label.substring(17));
        }
        return result;
    }
}
