/*
 * Robolectric checks of how downloaded captions are handled: the parser that turns caption
 * payloads into timed text lines, and the captions worker that must recover a video id from the
 * downloaded file's name.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CaptionRulesTest {
    @After public void close() {
        Screen.close();
    }

    /** json3 and WebVTT become "[mm:ss.fff] text" lines; anything else is refused so the next format is tried. */
    @Test public void captionPayloads() {
        // Start times become minutes, seconds and milliseconds: 1250 ms gives 00:01.250 and 65000
        // ms gives 01:05.000. The segments of one event join, with the newline turning into a
        // space, and the 3000 ms event without segments adds no line.
        assertEquals("[00:01.250] Hello there\n[01:05.000] Bye\n", OfflineCaptionText.parse(
                "{\"events\":[{\"tStartMs\":1250,\"segs\":[{\"utf8\":\"Hello\"},{\"utf8\":\"\\nthere\"}]},{\"tStartMs\":3000},{\"tStartMs\":65000,\"segs\":[{\"utf8\":\"Bye\"}]}]}"));
        // One hour two minutes is folded into 62 minutes, the cue settings after the times and the
        // inline tags are dropped, and the header and note block add nothing.
        assertEquals("[62:03.500] Late line\n", OfflineCaptionText.parse("WEBVTT\n\nnote\n01:02:03.500 --> 01:02:05.000 align:start\n<c>Late</c> line\n"));
        // XML, JSON without events and malformed JSON all have to throw IllegalArgumentException.
        for (String bad : new String[] {"<transcript/>", "{\"no\":1}", "{broken"}) {
            try {
                OfflineCaptionText.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (IllegalArgumentException expected) {
                // The worker then asks for the other format.
            }
        }
    }

    /** The downloaded file is named "<videoId>-<itag>.<ext>", and the captions worker reads the video back from that name. */
    @Test public void videoIdFromFileName() throws Exception {
        try (MediaServer media = new MediaServer()) {
            WorkManagerTestInitHelper.initializeTestWorkManager(Screen.app(), new Configuration.Builder().build());
            Activity home = Screen.home();
            // Choice 1 in the download dialog is the audio download.
            long id = DownloadsTest.download(home, "Crossing the high pass at dawn", 1);
            // With the stored video id removed, the worker can only learn the video from the file
            // name.
            OfflineCaptionsWorker.store(home).edit().remove("video_" + id).apply();
            DownloadsTest.complete(id);
            try (Cursor cursor = DownloadsTest.manager().query(new DownloadManager.Query().setFilterById(id))) {
                cursor.moveToFirst();
                // The name is the video id, a dash, the itag and the extension.
                assertEquals("ntrail00001-140.wav", Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment());
            }
            OfflineCaptionsWorker worker = TestWorkerBuilder.from(home, OfflineCaptionsWorker.class, Executors.newSingleThreadExecutor())
                    .setInputData(new Data.Builder().putLong("id", id).build()).build();
            assertTrue(worker.startWork().get() instanceof ListenableWorker.Result.Success);
            assertEquals("ready", OfflineCaptionsWorker.store(home).getString("state_" + id, ""));
            // The worker marks the captions ready and leaves the removed key absent.
            assertFalse(OfflineCaptionsWorker.store(home).contains("video_" + id));
        } finally {
            // Closing the work database lets the next test set up WorkManager again.
            WorkManagerTestInitHelper.closeWorkDatabase();
        }
    }
}
