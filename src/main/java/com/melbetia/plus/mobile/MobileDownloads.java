package com.melbetia.plus.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.liskovsoft.mediaserviceinterfaces.data.MediaFormat;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.prefs.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * "Download for offline": the user picks the video or the audio stream, DownloadManager saves it
 * in the offline folder as "<videoId>-<itag>.<ext>", and the download is recorded here by id with
 * its title. Captions and cover follow through OfflineCaptionsWorker; audio becomes an MP3.
 */
final class MobileDownloads {
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /** Download id to title. */
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("mobile_downloads", Context.MODE_PRIVATE);
    }

    static void download(Activity activity, Video video) {
        if (activity == null) return;
        if (video == null || TextUtils.isEmpty(video.videoId)) {
            Toast.makeText(activity, "Open a video first", Toast.LENGTH_SHORT).show();
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        loader.execute(() -> {
            try {
                MediaItemFormatInfo info = YouTubeServiceManager.instance().getMediaItemService()
                        .getFormatInfoObserve(video.videoId).timeout(30, TimeUnit.SECONDS).blockingFirst();
                main.post(() -> choose(activity, video, info));
            } catch (RuntimeException error) {
                main.post(() -> Toast.makeText(activity, "Could not prepare the download", Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Offers the highest video quality and the audio in the preferred language, else the first. */
    private static void choose(Activity activity, Video video, MediaItemFormatInfo info) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        MediaFormat best = null, audio = null;
        String language = PlayerData.instance(activity).getAudioLanguage();
        for (MediaFormat format : info.getAdaptiveFormats()) {
            if ("video".equals(format.getType())) {
                if (best == null || format.getHeight() > best.getHeight()) best = format;
            } else if (audio == null || language.equals(format.getLanguage())) {
                audio = format;
            }
        }
        List<MediaFormat> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (best != null) {
            choices.add(best);
            labels.add("Video · " + best.getHeight() + "p");
        }
        if (audio != null) {
            choices.add(audio);
            labels.add("Audio as MP3" + (audio.getLanguage() == null ? "" : " · " + audio.getLanguage()));
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Download for offline")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> enqueue(activity, video, choices.get(which)))
                .setNegativeButton("Cancel", null).show();
    }

    static String fileName(String videoId, MediaFormat format) {
        return videoId + "-" + format.getItag() + "." + format.getExtension();
    }

    private static void enqueue(Context context, Video video, MediaFormat format) {
        long id;
        try {
            id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                    new DownloadManager.Request(Uri.parse(format.getUrl())).setTitle(video.getTitle())
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                                    OfflineStorage.SUBFOLDER + "/" + fileName(video.videoId, format)));
        } catch (IllegalArgumentException notHttp) {
            Toast.makeText(context, "This stream cannot be downloaded", Toast.LENGTH_LONG).show();
            return;
        }
        store(context).edit().putString(Long.toString(id), video.getTitle()).apply();
        OfflineCaptionsWorker.remember(context, id, video.videoId, video.getCardImageUrl());
        if ("audio".equals(format.getType())) {
            Mp3Worker.enqueue(context, id);
            Mp3Worker.schedule(context, id);
        }
        Toast.makeText(context, "Downloading " + video.getTitle() + ". Follow it in Downloads.", Toast.LENGTH_LONG).show();
    }
}
