/*
 * Caches a caption text file and a cover image for a tracked download so both are available
 * offline. The remember method records the video id and artwork URL in a private preferences file
 * and calls schedule, which enqueues one unique job per download id, while forget cancels that job
 * and removes its keys and caption file. Each doWork run resolves the video id, caches the
 * artwork, picks a subtitle track, fetches it and writes it to a file. Progress is recorded under
 * the "state_<id>" key as "queued", "unavailable", "ready" or "error". Every file write and forget
 * hold the class lock, and writes are skipped once MobileDownloads.store no longer holds the
 * download id.
 */
package com.melbetia.plus.mobile;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.liskovsoft.mediaserviceinterfaces.data.MediaSubtitle;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Downloads and caches captions and cover art for a tracked download. */
public final class OfflineCaptionsWorker extends Worker {
    public OfflineCaptionsWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Every key in this preferences file ends with the download id, such as "video_42" or
     * "state_42".
     */
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("offline_captions", Context.MODE_PRIVATE);
    }

    /**
     * Schedules without force, so nothing is enqueued if captions already exist or a state was
     * already recorded.
     */
    static void remember(Context context, long downloadId, String videoId, String artworkUrl) {
        store(context).edit().putString("video_" + downloadId, videoId).putString("art_" + downloadId, artworkUrl).apply();
        schedule(context, downloadId, false);
    }

    /**
     * Without force, any recorded state stops the call, including "unavailable" and "error", so
     * only a forced call retries those. Force uses REPLACE, which restarts a pending or running
     * job, while KEEP leaves an existing one alone. The "wifi" option defaults to true, which
     * requires an unmetered network.
     */
    static void schedule(Context context, long downloadId, boolean force) {
        if (downloadId < 0 || !MobileDownloads.store(context).contains(Long.toString(downloadId))) return;
        if (!force && (new File(context.getFilesDir(), "offline-lyrics-" + downloadId).exists() || store(context).contains("state_" + downloadId))) return;
        // The state is set before enqueuing, so a second call without force returns at the state
        // check above.
        store(context).edit().putString("state_" + downloadId, "queued").apply();
        WorkManager.getInstance(context).enqueueUniqueWork(
            "captions-" + downloadId,
            force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(OfflineCaptionsWorker.class)
                .setInputData(new Data.Builder().putLong("id", downloadId).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(context.getSharedPreferences("download_options", Context.MODE_PRIVATE).getBoolean("wifi", true) ? NetworkType.UNMETERED : NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
        );
    }

    /**
     * Holds the same class lock as the file writes in doWork and cacheArtwork, so removal cannot
     * interleave with a half-finished rename.
     */
    static synchronized void forget(Context context, long downloadId) {
        WorkManager.getInstance(context).cancelUniqueWork("captions-" + downloadId);
        store(context).edit().remove("video_" + downloadId).remove("state_" + downloadId).remove("label_" + downloadId).remove("art_" + downloadId).remove("art_version_" + downloadId).apply();
        new File(context.getFilesDir(), "offline-lyrics-" + downloadId).delete();
    }

    /**
     * Prefers the stored id; otherwise it parses the DownloadManager local file name, where
     * "abcDEF12345-3.mp4" yields "abcDEF12345". Returns null when neither source gives an id.
     */
    private String videoId(Context context, long downloadId) {
        String stored = store(context).getString("video_" + downloadId, null);
        if (stored != null) return stored;
        try (Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                String name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
                if (name != null && name.matches("[A-Za-z0-9_-]{11}-[0-9]+\\..+")) return name.substring(0, 11);
            }
        }
        return null;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A missing input gives -1, which matches no stored keys.
        long downloadId = getInputData().getLong("id", -1);
        try {
            String videoId = videoId(context, downloadId);
            // Artwork is cached before the id check, so a cover is still saved when no captions
            // can be found; cacheArtwork swallows its own failures.
            cacheArtwork(context, downloadId);
            if (videoId == null) {
                store(context).edit().putString("state_" + downloadId, "unavailable").apply();
                return Result.success();
            }
            // A timeout or service error throws into the outer catch, which leads to a retry.
            MediaItemFormatInfo info = YouTubeServiceManager.instance().getMediaItemService().getFormatInfoObserve(videoId)
                .timeout(30, TimeUnit.SECONDS).blockingFirst();
            MediaSubtitle chosen = null;
            int bestScore = -1;
            String language = Locale.getDefault().getLanguage();
            if (info.getSubtitles() != null) {
                for (MediaSubtitle subtitle : info.getSubtitles()) {
                    if (subtitle == null || subtitle.getBaseUrl() == null || !subtitle.getBaseUrl().startsWith("https://")) continue;
                    // A matching device language adds 10 and a manual track adds 1: for "en", a
                    // manual en track scores 11, an auto en track 10 and a manual fr track 1. Ties
                    // keep the first track because the comparison is strict.
                    int score = (language.equals(subtitle.getLanguageCode()) ? 10 : 0) + ("asr".equals(subtitle.getType()) ? 0 : 1);
                    if (score > bestScore) { bestScore = score; chosen = subtitle; }
                }
            }
            if (chosen == null) {
                store(context).edit().putString("state_" + downloadId, "unavailable").apply();
                return Result.success();
            }
            String userAgent = info.getClientInfo() == null ? null : info.getClientInfo().getUserAgent();
            String text;
            // Any failure in fetching or parsing json3 falls back to vtt; a second failure goes to
            // the outer catch.
            try {
                text = OfflineCaptionText.parse(fetch(chosen.getBaseUrl(), "json3", userAgent));
            } catch (Exception firstFormatFailure) {
                text = OfflineCaptionText.parse(fetch(chosen.getBaseUrl(), "vtt", userAgent));
            }
            synchronized (OfflineCaptionsWorker.class) {
                // Rechecking under the lock keeps a forgotten or cancelled download from getting a
                // file written after forget ran.
                if (isStopped() || !MobileDownloads.store(context).contains(Long.toString(downloadId))) return Result.failure();
                File output = new File(context.getFilesDir(), "offline-lyrics-" + downloadId);
                File partial = new File(context.getFilesDir(), "offline-lyrics-" + downloadId + ".part");
                // Writing to ".part" and then renaming means the final file is either absent or
                // complete.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(partial), StandardCharsets.UTF_8)) { writer.write(text); }
                if (!partial.renameTo(output)) {
                    partial.delete();
                    throw new IOException("Could not save captions");
                }
                store(context).edit().putString("state_" + downloadId, "ready").putString("label_" + downloadId, "Captions · " + chosen.getLanguageCode() + ("asr".equals(chosen.getType()) ? " · auto-generated" : "")).apply();
            }
            return Result.success();
        } catch (Exception e) {
            // The attempt count starts at 0, so attempts 0 and 1 retry with "queued" and the third
            // attempt fails with "error". A stopped worker leaves the state untouched, so it does
            // not rewrite keys that forget has removed.
            if (!isStopped()) store(context).edit().putString("state_" + downloadId, getRunAttemptCount() < 2 ? "queued" : "error").apply();
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Skips when a cover file already exists or the URL is missing or not https. Glide decodes the
     * image at 600x600 and the worker waits at most 20 seconds for it.
     */
    private void cacheArtwork(Context context, long downloadId) {
        String url = store(context).getString("art_" + downloadId, null);
        File output = new File(context.getFilesDir(), "offline-cover-" + downloadId);
        if (output.exists() || url == null || !url.startsWith("https://")) return;
        FutureTarget<Bitmap> target = null;
        try {
            target = Glide.with(context).asBitmap().load(url).submit(600, 600);
            Bitmap bitmap = target.get(20, TimeUnit.SECONDS);
            synchronized (OfflineCaptionsWorker.class) {
                // Rechecks existence under the lock because another run may have written the cover
                // while this one was decoding.
                if (isStopped() || !MobileDownloads.store(context).contains(Long.toString(downloadId)) || output.exists()) return;
                File partial = new File(context.getFilesDir(), "offline-cover-" + downloadId + ".part");
                try (OutputStream stream = new FileOutputStream(partial)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) throw new IOException();
                }
                // A successful rename stores the current time as "art_version_<id>"; a failed
                // rename discards the partial file.
                if (partial.renameTo(output)) store(context).edit().putLong("art_version_" + downloadId, System.currentTimeMillis()).apply();
                else partial.delete();
            }
        } catch (Exception ignored) {
        } finally {
            // Clearing the target releases the request and bitmap held by Glide, whether or not
            // the save succeeded.
            if (target != null) Glide.with(context).clear(target);
        }
    }

    private String fetch(String baseUrl, String format, String userAgent) throws Exception {
        // Replaces any existing fmt value, so "?lang=en&fmt=srv3" becomes "?lang=en&fmt=json3".
        String value = baseUrl.replaceAll("([?&])fmt=[^&]*", "$1fmt=" + format);
        // Appends fmt when the URL has none, using "&" if a query already exists and "?"
        // otherwise.
        if (!value.matches(".*[?&]fmt=.*")) value += (value.contains("?") ? "&" : "?") + "fmt=" + format;
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        try {
            // Checks the protocol of the final URL, so a response that ends on a non-https URL
            // after redirects is rejected like a non-200 status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !"https".equals(connection.getURL().getProtocol())) throw new IOException("Caption request failed");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                // Checks for cancellation before each chunk is kept, so a stopped worker aborts
                // the download partway through.
                while ((count = input.read(buffer)) != -1) {
                    // Caption payloads are capped at 2 MiB
                    if (isStopped() || output.size() + count > 2097152) throw new IOException("Caption request canceled or too large");
                    output.write(buffer, 0, count);
                }
                // The buffered bytes are decoded as UTF-8 only after the whole body has been read.
                return output.toString("UTF-8");
            }
        } finally {
            // Disconnects on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}
