/*
 * Converts a finished system download into an MP3 file as background work. Callers mark an id
 * pending with enqueue and queue it with schedule. doWork then checks the download's status and
 * waits on a process-wide semaphore so that only one conversion runs at a time. It decodes the
 * first audio track with MediaExtractor and MediaCodec and passes the PCM to Mp3Encoder, which
 * writes a ".part" file that is renamed once complete. Per-id pending, error, progress and ready
 * entries in the "mp3_downloads" preferences link the worker to settled and playable.
 */
package com.melbetia.plus.mobile;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class Mp3Worker extends Worker {
    /**
     * One permit with fair ordering, so waiting workers in this process acquire it in arrival
     * order; being static, it is shared by every worker instance in the process.
     */
    private static final Semaphore ENCODING = new Semaphore(1, true);
    public Mp3Worker(Context context, WorkerParameters parameters) { super(context, parameters); }
    /**
     * Keys are the download id prefixed with pending_, error_, ready_ or progress_.
     */
    static SharedPreferences store(Context context) { return context.getSharedPreferences("mp3_downloads", Context.MODE_PRIVATE); }
    /**
     * Does not start any work itself; it sets pending and drops an old error, so settled stays
     * false until doWork removes pending on success or replaces it with an error.
     */
    static void enqueue(Context context, long source) { store(context).edit().putBoolean("pending_" + source, true).remove("error_" + source).apply(); }
    /**
     * True unless an MP3 of the download is still being made or has failed; the offline player
     * admits only such downloads.
     */
    static boolean settled(Context context, long source) { return !store(context).getBoolean("pending_" + source, false) && !store(context).contains("error_" + source); }
    /**
     * KEEP ignores a second request while work for the same id is queued or running; retries wait
     * linearly longer, starting from 10 seconds.
     */
    static void schedule(Context context, long source) {
        WorkManager.getInstance(context).enqueueUniqueWork("mp3-" + source, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(Mp3Worker.class).setInputData(new Data.Builder().putLong("id", source).build())
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).build());
    }
    /**
     * An app-private file that already exists wins, so a conversion saved there is still found;
     * otherwise the OfflineStorage directory is used when it is non-null.
     */
    static File output(Context context, long source) {
        File appPrivate = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "audio-" + source + ".mp3");
        File directory = OfflineStorage.directory(context);
        return appPrivate.exists() || directory == null ? appPrivate : new File(directory, "audio-" + source + ".mp3");
    }
    /**
     * The converted file is returned only if it is marked ready and still exists; otherwise this
     * falls back to the original download's URI.
     */
    static Uri playable(Context context, long source) {
        File converted = output(context, source);
        return store(context).getBoolean("ready_" + source, false) && converted.exists() ? Uri.fromFile(converted)
                : ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(source);
    }
    /**
     * A negative progress shows an indeterminate bar with "Preparing audio…". The cancel intent's
     * request code is the download id cast to int, so each download gets its own PendingIntent
     * carrying its id.
     */
    private ForegroundInfo foreground(int progress) {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("mp3_convert", "MP3 conversion", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(context, "mp3_convert")
                .setSmallIcon(R.drawable.phone_download).setContentTitle("Creating MP3")
                .setContentText(progress < 0 ? "Preparing audio…" : progress + "% • conversion on this phone")
                .setProgress(100, Math.max(0, progress), progress < 0)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", PendingIntent.getBroadcast(context, (int) getInputData().getLong("id", -1),
                        new Intent(context, Mp3CancelReceiver.class).putExtra("id", getInputData().getLong("id", -1)),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).setOnlyAlertOnce(true).build();
        // Every conversion uses notification id 2420, and Android Q and later also get the
        // data-sync service type; the finished notice uses 2421.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new ForegroundInfo(2420, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(2420, notification);
    }
    @Override public Result doWork() {
        Context context = getApplicationContext();
        // -1 when no id was supplied.
        long source = getInputData().getLong("id", -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        File target = output(context, source), partialTarget = new File(target.getPath() + ".part");
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        Mp3Encoder encoder = null;
        boolean acquired = false;
        try {
            int state;
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(source))) {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("Download removed");
                state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            // A failed download is permanent and lands in the generic catch as an error, while a
            // download that is still running is retried with backoff before any permit is taken.
            if (state == DownloadManager.STATUS_FAILED) throw new IOException("Source download failed");
            if (state != DownloadManager.STATUS_SUCCESSFUL) return Result.retry();
            // Only one conversion runs at a time; keep waiting unless the work is stopped.
            while (!ENCODING.tryAcquire(1, TimeUnit.SECONDS)) {
                if (isStopped()) throw new InterruptedException();
            }
            // This flag is set only after the permit is obtained, so finally releases only a
            // permit that is actually held.
            acquired = true;
            if (isStopped()) throw new InterruptedException();
            // get() blocks until the worker is in the foreground before the long decode starts.
            setForegroundAsync(foreground(-1)).get();
            Uri sourceUri = manager.getUriForDownloadedFile(source);
            if (sourceUri == null) throw new IOException("Source file unavailable");
            extractor.setDataSource(context, sourceUri, null);
            MediaFormat selected = null; long duration = 0;
            // Only the first track whose MIME type starts with "audio/" is selected; any other
            // tracks are never read.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { selected = format; extractor.selectTrack(index); break; }
            }
            if (selected == null) throw new IOException("No audio track");
            // The duration is in microseconds and stays 0 if unknown, which turns off progress
            // updates.
            if (selected.containsKey(MediaFormat.KEY_DURATION)) duration = selected.getLong(MediaFormat.KEY_DURATION);
            decoder = MediaCodec.createDecoderByType(selected.getString(MediaFormat.KEY_MIME));
            decoder.configure(selected, null, null, 0); decoder.start();
            boolean inputDone = false, outputDone = false; int lastProgress = -1; MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); long lastOutput = System.currentTimeMillis();
            // Output goes to the ".part" file, so a half-written MP3 never appears under the
            // target name.
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(partialTarget))) {
                while (!outputDone) {
                    if (isStopped()) throw new InterruptedException();
                    // Give up when the decoder has produced nothing for a minute.
                    if (System.currentTimeMillis() - lastOutput > 60_000) throw new IOException("Decoder timed out");
                    if (!inputDone) {
                        // The timeout of 10,000 microseconds is 10 ms.
                        int input = decoder.dequeueInputBuffer(10_000);
                        if (input >= 0) {
                            ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? decoder.getInputBuffer(input) : decoder.getInputBuffers()[input];
                            int size = extractor.readSampleData(buffer, 0);
                            // A negative size means the extractor has no samples left, so an empty
                            // buffer flagged end-of-stream is queued.
                            if (size < 0) { decoder.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                            else { decoder.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0); extractor.advance(); }
                        }
                    }
                    int index = decoder.dequeueOutputBuffer(info, 10_000);
                    // Negative indices such as try-again or a format change just loop; lastOutput
                    // is not refreshed, so a decoder that yields only these hits the one-minute
                    // limit.
                    if (index < 0) continue;
                    lastOutput = System.currentTimeMillis();
                    MediaFormat pcm = decoder.getOutputFormat();
                    // The encoder is created lazily because the sample rate and channel count are
                    // known only from the decoder's output format; later format changes do not
                    // reach it.
                    if (encoder == null) encoder = new Mp3Encoder(pcm.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            pcm.getInteger(MediaFormat.KEY_CHANNEL_COUNT), output);
                    ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? decoder.getOutputBuffer(index) : decoder.getOutputBuffers()[index];
                    // Codec-config and empty buffers are skipped; the slice exposes exactly
                    // info.size bytes starting at info.offset.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        buffer.position(info.offset); buffer.limit(info.offset + info.size);
                        // When the format gives no PCM encoding, 16-bit is assumed.
                        encoder.pcm(buffer.slice(), pcm.containsKey(MediaFormat.KEY_PCM_ENCODING) ? pcm.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT);
                    }
                    // The buffer is returned to the decoder before the loop checks the
                    // end-of-stream flag on this last output.
                    decoder.releaseOutputBuffer(index, false); outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (duration > 0) {
                        // For example, 45,000,000 µs of 180,000,000 gives 25; the value is capped
                        // at 99, so the bar never reaches 100.
                        int progress = (int) Math.min(99, info.presentationTimeUs * 100 / duration);
                        // Updates happen only when the 5-point bucket changes. Starting from -1,
                        // -1/5 is 0 in Java, so 0–4 post nothing and 5 posts the first update.
                        if (progress / 5 != lastProgress / 5) {
                            lastProgress = progress; store(context).edit().putInt("progress_" + source, progress).apply();
                            setForegroundAsync(foreground(progress));
                        }
                    }
                }
                // No output buffer ever arrived, so nothing was encoded.
                if (encoder == null) throw new IOException("No decoded audio");
                // finish runs inside the try, so the encoder's remaining data is written before
                // the stream closes.
                encoder.finish();
            }
            if (isStopped()) throw new InterruptedException();
            // A file under 128 bytes, or a failed rename, is treated as a failure.
            if (partialTarget.length() < 128 || !partialTarget.renameTo(target)) throw new IOException("Could not save MP3");
            // Setting ready and clearing pending and error makes settled true and lets playable
            // return the MP3.
            store(context).edit().putBoolean("ready_" + source, true).remove("pending_" + source).remove("error_" + source).apply();
            Notification ready = new NotificationCompat.Builder(context, "mp3_convert").setSmallIcon(R.drawable.phone_music)
                    .setContentTitle(MobileDownloads.store(context).getString(Long.toString(source), "MP3 ready"))
                    .setContentText("MP3 ready • Open Downloads to save the file")
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MobileDownloadsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2421, ready);
            return Result.success();
        } catch (InterruptedException interrupted) {
            // This restores the interrupt flag and returns retry; the pending flag stays set.
            Thread.currentThread().interrupt(); return Result.retry();
        } catch (Exception failure) {
            // Any other exception, including the IOExceptions thrown above, records a user-facing
            // error and clears pending, so settled stays false.
            store(context).edit().putString("error_" + source, "MP3 conversion failed • retry another audio format")
                    .remove("pending_" + source).apply();
            return Result.failure();
        } finally {
            // Cleanup runs on every path; decoder.stop errors are ignored so that release still
            // happens.
            if (encoder != null) encoder.close();
            if (decoder != null) { try { decoder.stop(); } catch (Exception ignored) {} decoder.release(); }
            // Deleting ".part" removes any partial output; after a successful rename the file is
            // gone and nothing is deleted.
            extractor.release(); partialTarget.delete();
            if (acquired) ENCODING.release();
        }
    }
}
