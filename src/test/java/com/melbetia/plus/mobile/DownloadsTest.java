package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Robolectric tests of offline downloads from a card's menu: video and audio requests, the
 * Downloads list, captions and cover saved once a download completes, and audio turned into MP3.
 * Each test starts a local media server and a test WorkManager, and stops both afterwards. The
 * static helpers start a download through the real dialog, finish it through the shadow
 * DownloadManager and look up the unique work named after its id, "captions-" or "mp3-" plus the
 * id; CaptionRulesTest uses them as well.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MediaServer media;

    @Before public void serve() throws Exception {
        media = serveWithWork();
    }

    @After public void stop() {
        Screen.close();
        stopServing(media);
    }

    /** Starts the media server and a test WorkManager that runs its work on one thread. */
    static MediaServer serveWithWork() throws Exception {
        MediaServer media = new MediaServer();
        // A one-thread executor replaces the default synchronous one, so workers run off the test
        // thread and the tests wait for their results on screen.
        WorkManagerTestInitHelper.initializeTestWorkManager(Screen.app(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        return media;
    }

    static void stopServing(MediaServer media) {
        media.close();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    static DownloadManager manager() {
        return (DownloadManager) Screen.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Chooses choice in the download dialog of the card's menu and returns the new download's id. */
    static long download(Activity home, String title, int choice) {
        // The store holds one entry per download, keyed by its id.
        int before = MobileDownloads.store(home).getAll().size();
        Screen.reveal(home, "More actions for " + title).performClick();
        Screen.idle(300);
        Screen.tap(Screen.follow(home), "Download for offline");
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Screen.idle(300);
        // Exactly one new entry must appear.
        assertEquals(before + 1, MobileDownloads.store(home).getAll().size());
        long newest = 0;
        // The largest key is taken as the id of the download just added.
        for (String key : MobileDownloads.store(home).getAll().keySet()) newest = Math.max(newest, Long.parseLong(key));
        return newest;
    }

    static void complete(long id) {
        // Marks the shadow request successful, as if the system had finished the download.
        shadowOf(shadowOf(manager()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private static WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(Screen.app()).getWorkInfosForUniqueWork(name).get();
        // Null when no work of that name has been queued.
        return infos.isEmpty() ? null : infos.get(0);
    }

    /** Video or audio from the card menu; Downloads lists it; once done, captions and cover are saved; no captions is marked. */
    @Test public void downloadWithCaptionsAndCover() throws Exception {
        Activity home = Screen.home();
        long id = download(home, "Crossing the high pass at dawn", 0);
        // Choice 0 is the 720p video, choice 1 the English audio saved as MP3.
        assertEquals("[Video · 720p, Audio as MP3 · en]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        DownloadManager.Request request = shadowOf(manager()).getRequest(id);
        // The request fetches from the media server's base URL taken from a system property.
        assertEquals(System.getProperty("melbetia.media.url") + "video-720.mp4", shadowOf(request).getUri().toString());
        // Files are saved as the video id, a dash and the itag.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Melbetia+/Offline/ntrail00001-22.mp4"));

        Activity downloads = Screen.tap(home, "Downloads");
        assertTrue(Screen.shows(downloads, "Crossing the high pass at dawn") && Screen.shows(downloads, "Downloading…"));
        complete(id);
        // The captions worker waits on constraints; the driver marks them met so it runs now.
        WorkManagerTestInitHelper.getTestDriver(home).setAllConstraintsMet(work("captions-" + id).getId());
        assertTrue(Screen.waitFor(() -> Screen.shows(downloads, "Downloaded · Captions · en")));
        // The saved captions hold the parsed timed lines.
        String lyrics = new String(Files.readAllBytes(new File(home.getFilesDir(), "offline-lyrics-" + id).toPath()));
        assertTrue(lyrics.startsWith("[00:00.500] Welcome back to the channel\n"));
        assertTrue(new File(home.getFilesDir(), "offline-cover-" + id).length() > 0);

        long none = download(home, "Sourdough starter from scratch", 0);
        complete(none);
        WorkManagerTestInitHelper.getTestDriver(home).setAllConstraintsMet(work("captions-" + none).getId());
        // A video with no captions ends in the "unavailable" state.
        assertTrue(Screen.waitFor(() -> "unavailable".equals(OfflineCaptionsWorker.store(home).getString("state_" + none, ""))));

        Screen.tap(downloads, "Remove");
        assertFalse(new File(home.getFilesDir(), "offline-lyrics-" + id).exists() && MobileDownloads.store(home).contains("" + none));
        // After Remove, the store holds exactly one download.
        assertEquals(1, MobileDownloads.store(home).getAll().size());
    }

    /** Audio becomes an MP3 that waits for the conversion running before it, with no Play until then; its cancel stops one. */
    @Test public void audioBecomesMp3() throws Exception {
        // A raw-audio decoder that copies input to output lets the shadow codec pass samples
        // straight to the encoder.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Field field = Mp3Worker.class.getDeclaredField("ENCODING");
        field.setAccessible(true);
        // The worker's private semaphore lets one conversion run at a time; taking its permit here
        // plays the part of a conversion already running.
        Semaphore encoding = (Semaphore) field.get(null);
        Activity home = Screen.home();
        long first = download(home, "Crossing the high pass at dawn", 1);
        long second = download(home, "Fresh pasta with three ingredients", 1);
        byte[] wav = Files.readAllBytes(new File(new File(System.getProperty("melbetia.catalog")).getParentFile(), "media/audio-en.wav").toPath());
        for (long id : new long[] {first, second}) {
            // Each audio download is marked pending before it completes.
            assertTrue(Mp3Worker.store(home).getBoolean("pending_" + id, false));
            complete(id);
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
            format.setLong(MediaFormat.KEY_DURATION, 6_000_000L);
            // The extractor gets one mono 8 kHz raw track of six seconds, in microseconds, for
            // each downloaded file, with the fixture WAV's samples after its 44-byte header.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(home, manager().getUriForDownloadedFile(id)), format, Arrays.copyOfRange(wav, 44, wav.length));
        }

        encoding.acquire();
        WorkManagerTestInitHelper.getTestDriver(home).setInitialDelayMet(work("mp3-" + first).getId());
        // Ending the initial delay lets both conversions start, and both then wait for the permit.
        WorkManagerTestInitHelper.getTestDriver(home).setInitialDelayMet(work("mp3-" + second).getId());
        Screen.idle(1500);
        // With the permit held no MP3 is written yet.
        assertFalse(Mp3Worker.output(home, first).exists());
        Activity downloads = Screen.tap(home, "Downloads");
        assertTrue(Screen.shows(downloads, "creating MP3") && !Screen.shows(downloads, "Play"));
        // Cancels only the second conversion, through the receiver's broadcast.
        home.sendBroadcast(new Intent(home, Mp3CancelReceiver.class).putExtra("id", second));
        Screen.idle(300);
        // Giving back the permit lets the first conversion finish.
        encoding.release();
        assertTrue(Screen.waitFor(() -> Mp3Worker.store(home).getBoolean("ready_" + first, false)));
        byte[] header = new byte[2];
        try (FileInputStream in = new FileInputStream(Mp3Worker.output(home, first))) {
            in.read(header);
        }
        // A real MP3 starts with the MPEG audio frame sync, the first eleven bits all set.
        assertTrue((header[0] & 0xff) == 0xff && (header[1] & 0xe0) == 0xe0);
        assertEquals(WorkInfo.State.CANCELLED, work("mp3-" + second).getState());
        // The cancelled download leaves neither its pending flag nor an output file.
        assertFalse(Mp3Worker.store(home).contains("pending_" + second) || Mp3Worker.output(home, second).exists());
        assertTrue(Screen.waitFor(() -> Screen.shows(downloads, "MP3 ready") && Screen.shows(downloads, "Play")));
    }
}
