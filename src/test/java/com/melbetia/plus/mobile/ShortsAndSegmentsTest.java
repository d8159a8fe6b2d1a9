/*
 * Tests Shorts playback and SponsorBlock segments in MobilePlaybackActivity, using PlaybackTest
 * helpers to open a player by title and to reach its fragment. The tests press the Next and
 * Previous Short buttons, send raw touch events and move the fragment's position with
 * setPositionMs, then idle the looper and read back the title, position, seek bar segments or
 * latest toast. The seek bar's segment list is read from a private field by reflection.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.common.prefs.SponsorBlockData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortsAndSegmentsTest {
    @After public void close() {
        Screen.close();
    }

    private static String playing(Activity player) {
        // The title of the video that the fragment holds now.
        return PlaybackTest.fragment(player).getVideo().getTitle();
    }

    /** A Short from the grid plays in Shorts mode; next, previous, the next page past the first, double tap likes. */
    @Test public void shortsPlayer() {
        Activity home = Screen.home();
        PlayerData.instance(home).setPlaybackMode(0);
        // The returned screen is not used, since the Shorts grid appears inside home.
        Screen.tap(home, "Shorts");
        Screen.waitFor(() -> Screen.shows(home, "Play Short Tiny screwdriver, big repair"));
        Activity player = Screen.tap(home, "Play Short Tiny screwdriver, big repair");
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Tiny screwdriver, big repair\nPixel Works")));
        // Shorts mode asks for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // With six items to a page, the tapped Short and these five fill the first page, so the
        // press after them needs the next page.
        String[] order = {"Sunrise from the ridge #shorts", "Crack an egg one-handed", "One-minute tent pitch", "Desk setup in one minute", "Pasta shapes in 30 seconds"};
        for (String next : order) {
            Screen.idle(700);
            Screen.find(player, "Next Short").performClick();
            assertTrue(next, Screen.waitFor(() -> next.equals(playing(player))));
        }
        Screen.idle(5000);
        Screen.find(player, "Next Short").performClick();
        // The title expected to open the second page.
        assertTrue(Screen.waitFor(() -> "Fox at the campsite".equals(playing(player))));
        Screen.idle(700);
        Screen.find(player, "Previous Short").performClick();
        // Previous goes back to the last Short of the first page.
        assertTrue(Screen.waitFor(() -> "Pasta shapes in 30 seconds".equals(playing(player))));

        Screen.idle(1000);
        View surface = Screen.find(player, "Video. Tap for controls");
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Two down and up pairs at (5, 10), with events at now, +60, +120 and +180 ms, make one
        // double tap on the video surface.
        for (int i = 0; i < actions.length; i++) surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 60L * i, actions[i], 5, 10, 0));
        Screen.idle(200);
        // The test expects a thumbs-up state of 1 after the double tap.
        assertEquals(1, PlaybackTest.fragment(player).getButtonState(R.id.action_thumbs_up));
    }

    @SuppressWarnings("unchecked")
    private static List<SeekBarSegment> bar(Activity player) throws Exception {
        // Fails with NoSuchFieldException if the seek bar's private field is renamed.
        Field segments = MobileSegmentSeekBar.class.getDeclaredField("segments");
        segments.setAccessible(true);
        return (List<SeekBarSegment>) segments.get(Screen.first(player, MobileSegmentSeekBar.class));
    }

    /** Segments on the seek bar, a skip category skipped at once, an ask category offered, and nothing when turned off. */
    @Test public void sponsorBlock() throws Exception {
        MobilePlaybackActivity player = PlaybackTest.player("Crossing the high pass at dawn");
        MobilePlaybackFragment engine = PlaybackTest.fragment(player);
        // Any exception counts as not ready, for example when no seek bar exists yet and first
        // returns null, so field.get throws.
        assertTrue(Screen.waitFor(() -> { try { return bar(player).size() == 2; } catch (Exception e) { return false; } }));
        // startProgress is a fraction of the whole bar, checked against 2/6, about 0.333, within
        // 0.001.
        assertEquals(2f / 6, bar(player).get(1).startProgress, 0.001);
        assertEquals(0xff00d400, bar(player).get(1).color);

        engine.setPositionMs(2500);
        // 2500 lies inside the segment of a skip category, so the position should jump to its end
        // at 3000 and a toast should report it.
        assertTrue(Screen.waitFor(() -> engine.getPositionMs() == 3000));
        assertEquals("Skipped sponsor", ShadowToast.getTextOfLatestToast());
        engine.setPositionMs(500);
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Skip intro")));
        // The intro category is only offered, so the position stays at 500 until Skip intro is
        // tapped.
        assertEquals(500, engine.getPositionMs());
        Screen.tap(player, "Skip intro");
        assertEquals(1000, engine.getPositionMs());
        engine.setPositionMs(2200);
        // A segment is skipped again when it is entered again, not just the first time.
        assertTrue("entered again after seeking back", Screen.waitFor(() -> engine.getPositionMs() == 3000));

        Screen.find(player, "More playback options").performClick();
        // Item 10 of the options dialog's list shows the count of segments on the current video.
        assertEquals("SponsorBlock • 2 segments", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[10]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        // Clicking the item starts Settings, and follow opens it.
        Activity settings = Screen.follow(player);
        Screen.tap(settings, "SponsorBlock: on");
        assertTrue(!SponsorBlockData.instance(player).isSponsorBlockEnabled() && bar(player).isEmpty());
        engine.setPositionMs(2500);
        Screen.idle(1500);
        // With SponsorBlock off, nothing moves the position within 1.5 s.
        assertEquals(2500, engine.getPositionMs());
    }

    /** A category set to "show only" is drawn but neither skipped nor offered. */
    @Test public void showOnlyCategory() throws Exception {
        MobilePlaybackActivity player = PlaybackTest.player("Crossing the high pass at dawn");
        // Set after the player has opened; the segment is still drawn, as the wait for two
        // segments shows.
        SponsorBlockData.instance(player).setAction("sponsor", SponsorBlockData.ACTION_NONE);
        MobilePlaybackFragment engine = PlaybackTest.fragment(player);
        assertTrue(Screen.waitFor(() -> { try { return bar(player).size() == 2; } catch (Exception e) { return false; } }));
        engine.setPositionMs(2500);
        Screen.idle(1500);
        assertEquals(2500, engine.getPositionMs());
    }
}
