/*
 * Exercises MobilePlaybackActivity and its fragment: on-screen controls, the playback options
 * menu, video actions, notification actions, the mini player, and what each playback mode does
 * when a video ends. player() opens a home card after setting mode 0 and waits until the player is
 * ready; option() and items() drive and read the AlertDialogs the menu opens. Private ExoPlayer
 * state is reached through reflection on PlaybackFragment's player field.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.melbetia.plus.common.app.presenters.PlaybackPresenter;
import com.melbetia.plus.common.exoplayer.selector.FormatItem;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.tv.ui.playback.PlaybackFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @After public void close() {
        Screen.close();
    }

    /** The player for a home card, paused at the end of its video (mode 0) with its controls in step, and its Up next loaded. */
    static MobilePlaybackActivity player(String title) {
        Activity home = Screen.home();
        // The mode is stored before the card is tapped, so the player opens under it.
        PlayerData.instance(home).setPlaybackMode(0);
        Activity player = Screen.tap(home, "Play " + title);
        // Ready means Up next is loaded (Show more), the play control is shown and the fragment
        // knows a duration.
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Show more") && Screen.shows(player, "Play video") && fragment(player).getDurationMs() > 0));
        return (MobilePlaybackActivity) player;
    }

    static MobilePlaybackFragment fragment(Activity player) {
        // The fragment is found by its tag playback_fragment.
        return (MobilePlaybackFragment) ((MobilePlaybackActivity) player).getSupportFragmentManager().findFragmentByTag("playback_fragment");
    }

    private static String playing(Activity player) {
        return fragment(player).getVideo().getTitle();
    }

    /** Picks item from the playback options, then index from the dialog that follows, if any. */
    private static void option(Activity player, int item, int index) {
        // An index below zero skips the second click, for items that open no follow-up dialog.
        Screen.find(player, "More playback options").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (index >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Screen.idle(200);
    }

    private static String[] items() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads every entry of the latest dialog's list through its adapter's toString.
        String[] items = new String[dialog.getListView().getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = dialog.getListView().getAdapter().getItem(i).toString();
        return items;
    }

    private static void doubleTap(View view, float x) {
        // Sends down, up, down, up at (x, 10), 60 ms apart and all dated from one down time, then
        // idles 100 ms.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60L * i, actions[i], x, 10, 0));
        Screen.idle(100);
    }

    /** Title, metadata and Up next; play/pause, the seek bar, double tap, time, previous, and next twice to a third video. */
    @Test public void playerControls() {
        MobilePlaybackActivity player = player("Fresh pasta with three ingredients");
        MobilePlaybackFragment engine = fragment(player);
        assertTrue(Screen.shows(player, "Kitchen Lab · 530,000 views") && Screen.shows(player, "Play Crispy oven potatoes, tested six ways"));
        Screen.find(player, "Play video").performClick();
        // Play must set play-when-ready; it is turned off again before the seek checks.
        assertTrue(engine.getPlayWhenReady());
        engine.setPlayWhenReady(false);

        SeekBar seek = Screen.first(player, SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress act like a drag; 500 must land at 3000 ms and
        // show 0:03 / 0:06.
        listener.onStartTrackingTouch(seek);
        seek.setProgress(500);
        listener.onStopTrackingTouch(seek);
        Screen.idle(800);
        assertEquals(3000, engine.getPositionMs());
        assertTrue(Screen.shows(player, "0:03 / 0:06"));
        // A double tap at x = 5, near the left edge, must take the position from 3000 to 0.
        doubleTap(Screen.find(player, "Video. Tap for controls"), 5);
        assertEquals(0, engine.getPositionMs());

        // After Next, Up next must offer the video just left; a second Next reaches a third video
        // and Previous returns to the second.
        Screen.find(player, "Next video").performClick();
        assertTrue(Screen.waitFor(() -> "Crispy oven potatoes, tested six ways".equals(playing(player))));
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Play Fresh pasta with three ingredients")));
        Screen.find(player, "Next video").performClick();
        assertTrue(Screen.waitFor(() -> "Sourdough starter from scratch".equals(playing(player))));
        Screen.find(player, "Previous video").performClick();
        assertTrue(Screen.waitFor(() -> "Crispy oven potatoes, tested six ways".equals(playing(player))));
    }

    /** Quality, captions and audio list the stream's tracks and switch; speed, mode, size, mute, share, fullscreen (and Back out of it) and PiP act. */
    @Test public void playbackOptions() throws Exception {
        // The accelerometer is registered before the player opens so the orientation check at the
        // end has a sensor to report.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = Screen.app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        MobilePlaybackActivity player = player("Crossing the high pass at dawn");
        MobilePlaybackFragment engine = fragment(player);
        Screen.find(player, "More playback options").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Menu item 0 lists the stream's heights; picking 360p must select it and store 360 as the
        // preferred height.
        assertEquals("[360p, 720p]", java.util.Arrays.toString(items()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(selected(engine.getVideoFormats()).getHeight() == 360 && PlayerData.instance(player).getVideoHeight() == 360);
        option(player, 1, 2);
        assertEquals("es (auto-generated)", selected(engine.getSubtitleFormats()).getTitle());
        option(player, 2, 1);
        assertEquals("es", selected(engine.getAudioFormats()).getLanguage());
        option(player, 3, 4);
        assertEquals(1.5f, engine.getSpeed(), 0);
        // Menu item 8, entry 3 stores mode 3 and the repeat button must show state 3; item 9,
        // entry 1 sets zoom resizing.
        option(player, 8, 3);
        assertEquals(3, PlayerData.instance(player).getPlaybackMode());
        assertEquals(3, engine.getButtonState(R.id.action_repeat));
        option(player, 9, 1);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, Screen.first(player, AspectRatioFrameLayout.class).getResizeMode());
        // Menu item 14 mutes, checked as volume 0 on the private ExoPlayer.
        option(player, 14, -1);
        Field engineField = PlaybackFragment.class.getDeclaredField("player");
        engineField.setAccessible(true);
        assertEquals(0f, ((ExoPlayer) engineField.get(engine)).getVolume(), 0);
        // Menu item 5 starts a chooser; the wrapped intent in EXTRA_INTENT carries the watch link
        // for the video's id.
        option(player, 5, -1);
        Intent share = shadowOf(Screen.app()).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=ntrail00001", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Fullscreen requests sensor landscape and Back out of it requests portrait; then a
        // gravity reading along the y axis, a device held upright, must clear the request to
        // unspecified.
        Screen.find(player, "Toggle fullscreen").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());

        // Picture in picture needs the system feature declared, and entering it must not finish
        // the activity.
        shadowOf(Screen.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Screen.find(player, "Picture in picture").performClick();
        assertTrue(player.isInPictureInPictureMode() && !player.isFinishing());
    }

    private static FormatItem selected(java.util.List<FormatItem> items) {
        // Returns the first selected item, or null when none is selected.
        for (FormatItem item : items) if (item.isSelected()) return item;
        return null;
    }

    /** The video actions, Comments, Description, Queue and Show more. */
    @Test public void videoActions() {
        MobilePlaybackActivity player = player("Fresh pasta with three ingredients");
        Screen.tap(player, "Subscribe");
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Subscribed")));
        // The Subscribed button must be in its selected state; tapping it again restores
        // Subscribe.
        assertTrue(((Button) Screen.find(player, "Subscribed")).isSelected());
        Screen.tap(player, "Subscribed");
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Subscribe") && !Screen.shows(player, "Subscribed")));
        Screen.tap(player, "Like");
        Screen.tap(player, "Dislike");
        // Like then Dislike must leave thumbs up at 0 and thumbs down at 1, so the second choice
        // clears the first.
        assertEquals(0, fragment(player).getButtonState(R.id.action_thumbs_up));
        assertEquals(1, fragment(player).getButtonState(R.id.action_thumbs_down));

        Activity playlists = Screen.await(Screen.tap(player, "Save"));
        // Saving the same video to Watch later twice must report it is already there the second
        // time.
        Screen.tap(playlists, "Watch later");
        assertTrue(Screen.waitFor(() -> "Saved to Watch later".equals(ShadowToast.getTextOfLatestToast())));
        Screen.tap(Screen.await(Screen.tap(player, "Save")), "Watch later");
        assertTrue(Screen.waitFor(() -> "Already in Watch later".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Screen.shows(Screen.await(Screen.tap(player, "Comments")), "Leo: Made this tonight, perfect"));
        // Menu item 6 opens the description and item 7 the queue, whose current entry is marked
        // with ▶.
        option(player, 6, -1);
        assertTrue(Screen.shows(Screen.follow(player), "Flour, eggs, salt and a rolling pin."));
        option(player, 7, -1);
        assertTrue(Screen.shows(Screen.follow(player), "▶ Fresh pasta with three ingredients"));

        // The Harbor Brass card stays hidden until Show more expands Up next.
        assertFalse(Screen.shows(player, "Play Harbor Brass live at the pier"));
        Screen.tap(player, "Show more");
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "Play Harbor Brass live at the pier")));
        assertTrue(Screen.tap(player, "Channel") instanceof MobileChannelActivity);
    }

    /** The notification shows the title and its actions act on the player. */
    @Test public void notificationControls() {
        MobilePlaybackActivity player = player("Fresh pasta with three ingredients");
        // A separately built service must pick up the player's video for its foreground
        // notification, whose action 1 reads Play.
        MobilePlaybackService service = Robolectric.buildService(MobilePlaybackService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fresh pasta with three ingredients", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play", notification.actions[1].title.toString());
        // Actions are sent in the order 2, 0, 1, 3: next video, back to the first, play, and the
        // last finishes the player; start ids run from 1 to 4.
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 1);
        assertTrue(Screen.waitFor(() -> "Crispy oven potatoes, tested six ways".equals(playing(player))));
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(Screen.waitFor(() -> "Fresh pasta with three ingredients".equals(playing(player))));
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(fragment(player).getPlayWhenReady());
        service.onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 4);
        assertTrue(player.isFinishing());
    }

    /** J13: Back shrinks the player over the home feed, tapping it expands, its close stops playback. */
    @Test public void miniPlayer() {
        MobilePlaybackActivity player = player("Fresh pasta with three ingredients");
        // Back must shrink the player into a mini player with the home feed shown alongside it;
        // tapping it expands it again.
        player.onBackPressed();
        Screen.idle(300);
        assertTrue(Screen.shows(player, "Tap to expand"));
        assertTrue(Screen.waitFor(() -> Screen.shows(player, "More actions for Crossing the high pass at dawn")));
        Screen.tap(player, "Tap to expand");
        assertFalse(Screen.shows(player, "Tap to expand"));
        assertTrue(Screen.shows(player, "Up next"));
        player.onBackPressed();
        Screen.idle(300);
        // Closing the mini player must finish the activity.
        Screen.tap(player, "Close mini player");
        assertTrue(player.isFinishing());
    }

    /** Queue and mode rules at the end of a video. */
    @Test public void queueAndModes() {
        MobilePlaybackActivity player = player("Fresh pasta with three ingredients");
        PlaybackPresenter presenter = PlaybackPresenter.instance(player);
        PlayerData data = PlayerData.instance(player);
        // Asserted per mode: 5 first keeps the same video paused; 2 moves to the next video; 6
        // returns to the first video; 5 then moves forward again.
        data.setPlaybackMode(5);
        presenter.onVideoEnded();
        assertFalse(fragment(player).getPlayWhenReady());
        assertEquals("Fresh pasta with three ingredients", playing(player));
        data.setPlaybackMode(2);
        presenter.onVideoEnded();
        assertTrue(Screen.waitFor(() -> "Crispy oven potatoes, tested six ways".equals(playing(player))));
        data.setPlaybackMode(6);
        // Waits until the player shows Show more again after switching videos, before ending the
        // video under mode 6.
        Screen.waitFor(() -> Screen.shows(player, "Show more"));
        presenter.onVideoEnded();
        assertTrue(Screen.waitFor(() -> "Fresh pasta with three ingredients".equals(playing(player))));
        data.setPlaybackMode(5);
        presenter.onVideoEnded();
        assertTrue(Screen.waitFor(() -> "Crispy oven potatoes, tested six ways".equals(playing(player))));
        data.setPlaybackMode(3);
        // Under mode 3 an end at 4000 ms must restart the same video from an earlier position;
        // mode 1 must finish the player.
        fragment(player).setPositionMs(4000);
        presenter.onVideoEnded();
        assertTrue(fragment(player).getPositionMs() < 4000 && "Crispy oven potatoes, tested six ways".equals(playing(player)));
        data.setPlaybackMode(1);
        presenter.onVideoEnded();
        assertTrue(player.isFinishing());
    }
}
