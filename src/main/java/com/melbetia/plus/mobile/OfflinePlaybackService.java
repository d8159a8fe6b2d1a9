/*
 * Plays downloaded audio files in a foreground service while the app is closed, with lock-screen
 * and headset controls through a media session. Callers start it with open(), which sends an OPEN
 * intent; onStartCommand then calls load(), which prepares a MediaPlayer asynchronously and starts
 * playback from the prepared callback if playback was requested. The static helpers act on the
 * single live instance and return defaults when none exists. wantsPlay holds the requested state
 * and prepared holds whether the player can be used; notifyState turns the two into the session
 * state and the notification. Track position is saved to preferences on each state change, on each
 * track switch and every five seconds.
 */
package com.melbetia.plus.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import java.util.Random;

public final class OfflinePlaybackService extends Service
{
	private static final String CHANNEL = "offline_audio";
	/**
	 * Set in onCreate and cleared in onDestroy, so a non-null value means the service is running.
	 */
	private static OfflinePlaybackService instance;
	private MediaPlayer media;
	private MediaSessionCompat session;
	private AudioManager audio;
	/**
	 * An id of -1 means no track is loaded. The queue holds download ids in play order and is used
	 * by move() for next and previous.
	 */
	private long id = -1, queue[] = new long[0];
	/**
	 * Position in milliseconds to apply once the player is prepared; until then position() reports
	 * this value.
	 */
	private int initialPosition;
	private boolean prepared;
	/**
	 * wantsPlay can be true while the player is still preparing. resumeAfterFocus records whether
	 * a transient focus loss interrupted playback that should restart on gain.
	 */
	private boolean wantsPlay = true, resumeAfterFocus;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable sleep = () -> setPlaying(false);
	private final AudioManager.OnAudioFocusChangeListener focus = change ->
	{
		if (change == AudioManager.AUDIOFOCUS_LOSS)
		{
			resumeAfterFocus = false;
			setPlaying(false);
		}
		else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		{
			// A transient loss resumes on gain only if playback was wanted when focus was lost.
			resumeAfterFocus = wantsPlay;
			setPlaying(false);
		}
		else if (change == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (media != null)
				media.setVolume(1f, 1f);
			if (resumeAfterFocus)
			{
				resumeAfterFocus = false;
				setPlaying(true);
			}
		}
		else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
		{
			// Ducking lowers volume to 20%; a gain, or playing again after a loss, restores it.
			if (media != null)
				media.setVolume(.2f, .2f);
		}
	};
	/**
	 * Pauses on the audio-becoming-noisy broadcast, for example when headphones are unplugged, so
	 * sound does not move to the speaker.
	 */
	private final BroadcastReceiver noisy = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setPlaying(false);
		}
	};
	private final Runnable refresh = new Runnable()
	{
		@Override
		public void run()
		{
			if (media != null)
			{
				save();
				notifyState();
			}
			// Reschedules itself every 5000 ms until onDestroy removes all handler callbacks.
			handler.postDelayed(this, 5000);
		}
	};

	static boolean active() { return instance != null; }
	static long track() { return instance == null ? -1 : instance.id; }
	static int position()
	{
		// Before preparation this returns the pending start position. If the player is in a state
		// where it cannot report a position, the result is 0.
		try { return instance == null ? 0 : instance.prepared ? instance.media.getCurrentPosition() : instance.initialPosition; }
		catch (IllegalStateException error) { return 0; }
	}
	static int duration()
	{
		try { return instance == null || !instance.prepared ? 0 : instance.media.getDuration(); }
		catch (IllegalStateException error) { return 0; }
	}
	static boolean playing()
	{
		return instance != null && instance.wantsPlay;
	}
	static void seek(int position)
	{
		if (instance != null)
		{
			// Stored even when the player is prepared, so a seek made before preparation is
			// applied by the prepared callback.
			instance.initialPosition = position;
			if (instance.prepared)
				instance.media.seekTo(position);
		}
	}
	static void toggle()
	{
		if (instance != null)
			instance.setPlaying(!instance.wantsPlay);
	}
	static void pause()
	{
		if (instance != null)
			instance.setPlaying(false);
	}
	static void sleep(boolean active)
	{
		if (instance == null)
			return;
		// Removing the timer first means each call restarts the countdown instead of queuing a
		// second pause. With active set to false, this only cancels it.
		instance.handler.removeCallbacks(instance.sleep);
		if (active)
			instance.handler.postDelayed(instance.sleep, 15 * 60 * 1000);
	}
	static void open(Context context, long download, int position, boolean play, long queue[])
	{
		Intent intent = new Intent(context, OfflinePlaybackService.class)
			.setAction("OPEN").putExtra("id", download).putExtra("position", position)
			.putExtra("play", play).putExtra("queue", queue);
		// From Android O a service started this way must call startForeground soon after starting;
		// onCreate does this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel(CHANNEL, "Offline music", NotificationManager.IMPORTANCE_LOW));
		session = new MediaSessionCompat(this, "Offline music");
		session.setCallback(new MediaSessionCompat.Callback()
		{
			@Override public void onPlay() { setPlaying(true); }
			@Override public void onPause() { setPlaying(false); }
			@Override public void onSeekTo(long value) { seek((int) value); }
			@Override public void onSkipToNext() { move(1); }
			@Override public void onSkipToPrevious() { move(-1); }
			@Override public void onStop() { stopSelf(); }
		});
		session.setActive(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// Id 2410 is reused by notifyState, so its updates replace this foreground notification
		// rather than adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(2410, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		else
			startForeground(2410, notification());
		handler.post(refresh);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent ends the service rather than leaving it running with nothing to play.
		if (intent == null)
		{
			stopSelf();
			return START_NOT_STICKY;
		}
		String action = intent.getAction();
		if ("OPEN".equals(action))
		{
			long requested = intent.getLongExtra("id", -1);
			queue = intent.getLongArrayExtra("queue");
			if (queue == null)
				queue = new long[0];
			// The queue is always replaced, but the same track is reloaded only if no player
			// exists, so reopening the current track keeps its playback going.
			if (requested != id || media == null)
				load(requested, intent.getIntExtra("position", 0), intent.getBooleanExtra("play", true));
		}
		else if ("TOGGLE".equals(action))
			toggle();
		else if ("NEXT".equals(action))
			move(1);
		else if ("PREVIOUS".equals(action))
			move(-1);
		else if ("STOP".equals(action))
			stopSelf();
		return START_NOT_STICKY;
	}

	private void save()
	{
		// The position is stored per download under "position_" followed by the id.
		if (id >= 0)
			getSharedPreferences("offline_player", MODE_PRIVATE).edit().putInt("position_" + id, position()).apply();
	}

	private void load(long download, int position, boolean play)
	{
		// Saves the outgoing track's position before id is overwritten below.
		save();
		if (media != null)
			media.release();
		media = null;
		prepared = false;
		id = download;
		initialPosition = position;
		wantsPlay = play;
		Uri uri = Mp3Worker.playable(this, download);
		if (uri == null)
		{
			stopSelf();
			return;
		}
		try
		{
			media = new MediaPlayer();
			media.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				media.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			else
				media.setAudioStreamType(AudioManager.STREAM_MUSIC);
			media.setDataSource(this, uri);
			media.setOnPreparedListener(player ->
			{
				// Ignores callbacks from a player that a later load() has already replaced.
				if (player != media)
					return;
				prepared = true;
				player.seekTo(initialPosition);
				if (wantsPlay)
					setPlaying(true);
				notifyState();
			});
			media.setOnCompletionListener(player ->
			{
				// With repeat on, the same track restarts from 0; otherwise playback advances
				// through the queue.
				boolean repeat = getSharedPreferences("offline_player", MODE_PRIVATE).getBoolean("repeat", false);
				if (repeat)
				{
					player.seekTo(0);
					player.start();
				}
				else
					move(1);
			});
			media.setOnErrorListener((player, what, extra) ->
			{
				wantsPlay = false;
				prepared = false;
				notifyState();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and skip ahead.
				return true;
			});
			media.prepareAsync();
			notifyState();
		}
		catch (Exception error)
		{
			wantsPlay = false;
			notifyState();
		}
	}

	private void setPlaying(boolean value)
	{
		wantsPlay = value;
		// While the player is unprepared, only wantsPlay is recorded; the prepared callback calls
		// setPlaying(true) later.
		if (prepared && media != null)
		{
			if (value)
			{
				int gain = audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
				if (gain == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					media.setVolume(1f, 1f);
					media.start();
				}
				else
					wantsPlay = false;
			}
			else
				media.pause();
		}
		save();
		notifyState();
	}

	private void move(int step)
	{
		// index stays -1 when the current id is not in the queue, which stops playback below. With
		// duplicate ids, the last match wins.
		int index = -1;
		for (int i = 0; i < queue.length; i++)
			if (queue[i] == id)
				index = i;
		int target = index + step;
		boolean shuffle = queue.length > 1 && step > 0 && getSharedPreferences("offline_player", MODE_PRIVATE).getBoolean("shuffle", false);
		// The random offset is in 0..length-2, so the target is never the current index. For
		// length 5 and index 2, the offset 0..3 gives targets 3, 4, 0 or 1. Shuffle applies only
		// to forward moves.
		if (shuffle)
			target = (index + 1 + new Random().nextInt(queue.length - 1)) % queue.length;
		// Moving past either end of the queue pauses instead of wrapping around.
		if (index < 0 || target < 0 || target >= queue.length)
		{
			setPlaying(false);
			return;
		}
		load(queue[target], 0, true);
	}

	private PendingIntent command(String action, int code)
	{
		Intent intent = new Intent(this, OfflinePlaybackService.class).setAction(action);
		// Each button passes its own request code. FLAG_IMMUTABLE is required for PendingIntents
		// on recent Android versions.
		return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Notification notification()
	{
		// The title is looked up in the download store by id and falls back to a fixed label.
		String title = MobileDownloads.store(this).getString(Long.toString(id), "Melbetia+ offline music");
		Intent open = new Intent(this, OfflinePlayerActivity.class).putExtra("download", id)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.phone_music)
			.setContentTitle(title)
			.setContentText(wantsPlay ? "Playing from your phone" : "Paused • offline music")
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setOnlyAlertOnce(true).setOngoing(wantsPlay).setCategory(NotificationCompat.CATEGORY_TRANSPORT)
			.addAction(android.R.drawable.ic_media_previous, "Previous", command("PREVIOUS", 11))
			.addAction(wantsPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, wantsPlay ? "Pause" : "Play", command("TOGGLE", 12))
			.addAction(android.R.drawable.ic_media_next, "Next", command("NEXT", 13))
			.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", command("STOP", 14))
			.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
			.build();
	}

	private void notifyState()
	{
		if (session == null)
			return;
		session.setMetadata(new MediaMetadataCompat.Builder()
			.putString(MediaMetadataCompat.METADATA_KEY_TITLE, MobileDownloads.store(this).getString(Long.toString(id), "Offline music"))
			.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Melbetia+ • Offline")
			.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration()).build());
		session.setPlaybackState(new PlaybackStateCompat.Builder()
			.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				| PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP)
			.setState(wantsPlay ? prepared ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED, position(), wantsPlay && prepared ? 1f : 0f)
			.build());
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2410, notification());
	}

	@Override
	public void onDestroy()
	{
		// Must run before the player is released and instance is cleared, because save() reads the
		// position through instance.media.
		save();
		handler.removeCallbacksAndMessages(null);
		if (media != null)
			media.release();
		audio.abandonAudioFocus(focus);
		unregisterReceiver(noisy);
		session.release();
		// Cleared last, so the static helpers act on this service until cleanup is finished.
		instance = null;
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) { return null; }
}
