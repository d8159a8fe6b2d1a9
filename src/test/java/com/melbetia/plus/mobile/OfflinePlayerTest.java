/*
 * Plays two finished downloads through OfflinePlaybackService and checks the offline player screen
 * end to end. Because Robolectric does not deliver startService intents itself, run() hands each
 * queued intent to a ServiceController built on the first one and then idles the main looper. The
 * service field and the commands counter carry that controller and the next start id through the
 * whole test. Media is served before each test and released after it, and finished() completes a
 * download and registers a 6000 ms duration so the shadow MediaPlayer can prepare it.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {
    private MediaServer media;
    private ServiceController<OfflinePlaybackService> service;
    /**
     * The last start id handed to the service; run() increments it before each command.
     */
    private int commands;

    @Before public void serve() throws Exception {
        media = DownloadsTest.serveWithWork();
    }

    @After public void stop() {
        Screen.close();
        // The service is destroyed only when some command created it.
        if (service != null) service.destroy();
        DownloadsTest.stopServing(media);
    }

    /** Presses the control described by label, then runs what it sent. */
    private void press(Activity player, String label, int millis) {
        Screen.find(player, label).performClick();
        run(millis);
    }

    /** Runs the service commands the screens sent, as the system would, then the main thread. */
    private void run(int millis) {
        // Ten rounds, each delivering every queued intent and then idling a tenth of millis;
        // run(800) idles 80 ms per round. Commands sent while idling are picked up in a later
        // round.
        for (int step = 0; step < 10; step++) {
            for (Intent intent; (intent = shadowOf(Screen.app()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(OfflinePlaybackService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++commands);
            }
            Screen.idle(millis / 10);
        }
    }

    private static long finished(Activity home, String title) {
        // Downloads the card's item at index 0, marks it complete, and registers 6000 ms of media
        // for the downloaded file's URI.
        long id = DownloadsTest.download(home, title, 0);
        DownloadsTest.complete(id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, DownloadsTest.manager().getUriForDownloadedFile(id)),
                new ShadowMediaPlayer.MediaInfo(6000, 10));
        return id;
    }

    private static String lyric(Activity player) {
        for (android.view.View view : Screen.views(player.getWindow().getDecorView())) {
            // Returns the text after the "Current lyric: " prefix (15 characters), or null when no
            // view carries it.
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("Current lyric: ")) {
                return view.getContentDescription().toString().substring(15);
            }
        }
        return null;
    }

    /** Two finished downloads played through the service, with its controls, audio focus, modes, queue, sleep timer, lyrics, cover and preview. */
    @Test public void offlinePlayer() throws Exception {
        Activity home = Screen.home();
        long first = finished(home, "Crossing the high pass at dawn");
        long second = finished(home, "Fresh pasta with three ingredients");
        // Releases the constraints of the captions work for the first download so it runs, then
        // waits for its lyrics file to appear.
        WorkManagerTestInitHelper.getTestDriver(home).setAllConstraintsMet(
                androidx.work.WorkManager.getInstance(home).getWorkInfosForUniqueWork("captions-" + first).get().get(0).getId());
        Screen.waitFor(() -> new File(home.getFilesDir(), "offline-lyrics-" + first).exists());

        Activity downloads = Screen.tap(home, "Downloads");
        Screen.idle(1200);
        Activity player = Screen.tap(downloads, "Play");
        run(1500);
        // Play on the Downloads screen must start the second download, and the posted notification
        // must carry its title.
        assertTrue(OfflinePlaybackService.playing() && OfflinePlaybackService.track() == second);
        Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2410);
        assertEquals("Fresh pasta with three ingredients", notification.extras.getString(Notification.EXTRA_TITLE));
        // After a duck and then a full focus loss, toggling resumes playback, and the private
        // media player's left volume must be back at 1.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(home.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        OfflinePlaybackService.toggle();
        Field engine = OfflinePlaybackService.class.getDeclaredField("media");
        engine.setAccessible(true);
        assertEquals(1f, shadowOf((MediaPlayer) engine.get(service.get())).getLeftVolume(), 0);

        Screen.tap(player, "Pause offline track");
        assertFalse(OfflinePlaybackService.playing());
        SeekBar seek = Screen.first(player, SeekBar.class);
        // Progress 500 must seek to 3000 ms, half of the 6000 ms registered for the track.
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Screen.idle(100);
        assertEquals(3000, OfflinePlaybackService.position());

        press(player, "Next downloaded track", 800);
        assertEquals(first, OfflinePlaybackService.track());
        assertTrue(((TextView) Screen.find(player, "Crossing the high pass")).getText().toString().startsWith("Crossing"));
        // Seeking to 2500 ms must show the first download's lyric for that time once the service
        // has run.
        OfflinePlaybackService.seek(2500);
        run(800);
        assertEquals("Today we take the long way round", lyric(player));

        Screen.tap(player, "Repeat");
        Screen.tap(player, "Shuffle");
        Screen.tap(player, "Up next");
        assertTrue(Screen.find(player, "Repeat current track on") != null && Screen.shows(player, "Shuffle is on"));
        assertTrue(Screen.shows(player, "Playing now · Crossing the high pass at dawn"));
        // Item 0 of the chooser dialog must switch playback back to the second download.
        press(player, "Choose a downloaded track", 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        run(800);
        assertEquals(second, OfflinePlaybackService.track());

        File lyrics = File.createTempFile("lyrics", ".lrc");
        lyrics.deleteOnExit();
        Files.write(lyrics.toPath(), "[00:01.5]First line\n[00:01.05][00:03]Both times\n".getBytes());
        Screen.tap(player, "Lyrics / CC");
        pick(player, 5, Uri.fromFile(lyrics));
        // Fractions are padded to milliseconds (.05 is 50 ms) and every tag of a line shows it.
        OfflinePlaybackService.pause();
        // Trace: at 1200 ms the latest tag at or before is 1.05 s (1050 ms), giving Both times; at
        // 2000 ms it is 1.5 s, giving First line; at 3200 ms it is the second tag of the last
        // line, 3 s, giving Both times.
        int[] positions = {1200, 2000, 3200};
        String[] shown = {"Both times", "First line", "Both times"};
        for (int i = 0; i < positions.length; i++) {
            OfflinePlaybackService.seek(positions[i]);
            run(800);
            assertEquals(shown[i], lyric(player));
        }
        // Picking the same file through option item 2 must store a cover file for the second
        // download.
        pick(player, 2, Uri.fromFile(lyrics));
        assertTrue(new File(home.getFilesDir(), "offline-cover-" + second).exists());

        // Option item 1 must switch to a VideoView playing the second download's playable URI.
        option(player, 1);
        assertEquals(Mp3Worker.playable(home, second).toString(), shadowOf(Screen.first(player, VideoView.class)).getVideoURIString());

        // Resumes playback, then sets the timer with option item 4; fifteen minutes of looper time
        // later playback must have stopped.
        OfflinePlaybackService.toggle();
        option(player, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(OfflinePlaybackService.playing());

        // The seek position must survive closing the player and opening it again for the same
        // download, shown as 0:04 of 0:06.
        OfflinePlaybackService.seek(4200);
        player.finish();
        Screen.idle(300);
        Activity again = Screen.start(new Intent(home, OfflinePlayerActivity.class).putExtra("download", second));
        run(600);
        assertEquals(4200, OfflinePlaybackService.position());
        assertEquals("0:04 / 0:06", ((TextView) Screen.find(again, "0:04")).getText().toString());
    }

    private static void option(Activity player, int item) {
        // Opens the options menu, clicks the given item and idles 300 ms.
        Screen.tap(player, "Offline player options");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screen.idle(300);
    }

    /** Picks file in the picker that option item opens. */
    private void pick(Activity player, int item, Uri file) {
        // Captures the picker the option started and answers it with RESULT_OK and file as data,
        // then runs the commands that follow.
        option(player, item);
        Intent picker = shadowOf(Screen.app()).getNextStartedActivity();
        shadowOf(player).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        run(800);
    }
}
