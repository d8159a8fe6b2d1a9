/*
 * Runs a foreground media-playback service whose ongoing notification mirrors and controls the
 * phone player activity. start stores the calling activity in a static weak reference and starts
 * the service; onCreate creates the channel, enters the foreground at once and begins a
 * once-a-second refresh. Notification buttons come back as service intents. onStartCommand handles
 * STOP itself and hands every other action to the activity. The notification is rebuilt only when
 * the activity's title or playing state differs from what was last shown.
 */
package com.melbetia.plus.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

/** Keeps the existing phone player responsible for audio with the screen off. */
public final class MobilePlaybackService extends Service {
    private static final String CHANNEL = "mobile_playback";
    private static final int NOTIFICATION_ID = 2401;
    /**
     * Weak so that this static field does not keep a destroyed activity alive. It is set only by
     * start and is shared by every service instance.
     */
    private static WeakReference<MobilePlaybackActivity> owner = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A snapshot of what the current notification shows, compared against the activity by
     * updateNotification.
     */
    private boolean lastPlaying;
    private String lastTitle;
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            updateNotification();
            // Reschedules itself every second until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Background playback", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Built before startForeground because a service started with startForegroundService must
        // enter the foreground promptly.
        Notification notification = notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        handler.post(refresh);
    }

    /**
     * The action string becomes the command that onStartCommand reads.
     */
    private PendingIntent action(String command, int code) {
        return PendingIntent.getService(this, code, new Intent(this, MobilePlaybackService.class).setAction(command),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private Notification notification() {
        MobilePlaybackActivity activity = owner.get();
        // With no activity, the notification shows the Play button and a generic title.
        lastPlaying = activity != null && activity.notificationPlaying();
        lastTitle = activity == null ? "Melbetia+ playback" : activity.notificationTitle();
        // Reorder-to-front and single-top bring the existing player back instead of creating
        // another one.
        Intent intent = new Intent(this, MobilePlaybackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(lastTitle)
                .setContentText("Melbetia+ · Tap to return to the player")
                .setContentIntent(pending).setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action("PREVIOUS", 2))
                .addAction(lastPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        lastPlaying ? "Pause" : "Play", action("TOGGLE", 3))
                .addAction(android.R.drawable.ic_media_next, "Next", action("NEXT", 4))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action("STOP", 1))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .setOngoing(true).setOnlyAlertOnce(true);
        return builder.build();
    }

    private void updateNotification() {
        MobilePlaybackActivity activity = owner.get();
        // Once the activity is gone or finishing, the notification is left as it is.
        if (activity == null || activity.isFinishing()) return;
        if (lastPlaying != activity.notificationPlaying() || !java.util.Objects.equals(lastTitle, activity.notificationTitle())) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        MobilePlaybackActivity activity = owner.get();
        // A plain start from start() carries no action and falls through both branches unchanged.
        String command = intent == null ? null : intent.getAction();
        if ("STOP".equals(command)) {
            // STOP finishes the activity for good and also stops the service.
            if (activity != null) activity.finishReally();
            stopSelf();
        } else if (command != null) {
            // Any other command with no live activity stops the service, since there is nothing
            // left to control.
            if (activity == null || activity.isFinishing()) {
                stopSelf();
            } else {
                activity.notificationCommand(command);
                // Refreshes right after the command instead of waiting up to a second for the next
                // tick.
                updateNotification();
            }
        }
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    static void start(Context context) {
        // Any other context keeps whichever owner was stored before.
        if (context instanceof MobilePlaybackActivity) {
            owner = new WeakReference<>((MobilePlaybackActivity) context);
        }
        Intent intent = new Intent(context, MobilePlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent); else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, MobilePlaybackService.class));
    }
}
