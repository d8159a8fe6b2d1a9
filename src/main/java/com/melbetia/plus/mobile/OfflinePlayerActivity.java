/*
 * Runs a phone screen for tracks that are already downloaded, with the audio itself played by
 * OfflinePlaybackService; this Activity mirrors that service's state in a muted VideoView preview,
 * a cover image, a seek bar and a lyrics or queue panel. onCreate picks the track id, restores
 * position and mode flags, builds the views, then loadQueue filters the stored downloads on a
 * background thread and calls open on the main thread. open resets the UI for one track, hands the
 * whole queue to the service and loads artwork off the main thread, using a generation counter to
 * drop results from a superseded open. While the screen is visible, the tick runnable polls the
 * service every 400 ms to sync the seek bar, clock, preview, caption state and the current timed
 * lyric. All background jobs share one single-thread executor, so they run in the order they were
 * submitted.
 */
package com.melbetia.plus.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small mobile playback screen for files already stored with Melbetia+. */
public final class OfflinePlayerActivity extends Activity {
    private Button repeatButton, shuffleButton;
    private LinearLayout upNext; private Button lyricsTab, queueTab;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private VideoView video; private ImageButton play; private TextView title, artist, status, time, lyrics;
    private ImageView cover;
    private SeekBar seek;
    /**
     * foreground is true between onResume and onPause and gates the preview; seeking is true while
     * the user drags the seek bar so tick does not overwrite it; showVideo chooses the video
     * preview over the cover image.
     */
    private boolean foreground, seeking, repeat, shuffle, showVideo;
    /**
     * Incremented by each open and by onDestroy; an artwork job keeps the value it saw and
     * discards its result if the counter has moved on.
     */
    private int generation;
    /**
     * queue holds download ids, highest first, and current is -1 when no id is known; captionState
     * caches "state:artVersion" so tick reloads only on a change; timedLyrics maps milliseconds to
     * a lyric line; displayedLine is the key of the last shown line, with -1 forcing a redraw.
     */
    private final List<Long> queue = new ArrayList<>(); private long current = -1; private boolean desiredPlaying = true, sleepTimer; private String captionState = "", lyricText=""; private final TreeMap<Long,String> timedLyrics=new TreeMap<>(); private long displayedLine=-1;
    /**
     * Start offset for the next service open, used once and then reset to 0.
     */
    private int restorePosition;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xFF17101F); getWindow().setNavigationBarColor(0xFF17101F);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        current = state == null ? getIntent().getLongExtra("download", -1) : state.getLong("download", -1);
        // When the service is already running, its track wins over the requested id, so the screen
        // reopens on whatever is actually playing.
        if (OfflinePlaybackService.active()) current = OfflinePlaybackService.track();
        // A fresh launch reads the per-track key "position_<id>" written by savePosition; a
        // recreated Activity uses the value from onSaveInstanceState instead.
        restorePosition = state == null ? prefs().getInt("position_" + current, 0) : state.getInt("position");
        desiredPlaying = state == null || state.getBoolean("playing", true);
        repeat = prefs().getBoolean("repeat", false); shuffle = prefs().getBoolean("shuffle", false);
        // The views must exist before loadQueue, because its main-thread callback writes to status
        // and calls open.
        build();
        loadQueue();
    }

    private SharedPreferences prefs() { return getSharedPreferences("offline_player", MODE_PRIVATE); }

    private void build() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF30203F, 0xFF17101F}));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(12), dp(24), dp(32));
        scroll.addView(root); setContentView(scroll);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(action(R.drawable.phone_back, "Back to downloads", this::finish));
        TextView mode = text("YOUR OFFLINE MIX", 12, 0xFFE8B8D8); mode.setLetterSpacing(.12f);
        header.addView(mode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(action(R.drawable.phone_queue, "Choose a downloaded track", this::showQueue));
        root.addView(header);
        FrameLayout artwork = new FrameLayout(this); GradientDrawable art = new GradientDrawable(); art.setColor(0xFF30243E); art.setCornerRadius(dp(24)); artwork.setBackground(art); artwork.setClipToOutline(true); artwork.setElevation(dp(6));
        // The artwork box is the screen width minus the 48dp side padding, capped at 320dp; for
        // example, 1080 px wide at density 3 gives 1080 - 144 = 936, which is capped to 960 and so
        // stays at 936 px.
        int width = getResources().getDisplayMetrics().widthPixels - dp(48); int height = Math.min(dp(320), width);
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height); artParams.topMargin = dp(16); root.addView(artwork, artParams);
        // Asking for no focus keeps the silent preview from taking audio focus away from the
        // playback service.
        video = new VideoView(this); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        // The video is added before the cover, so the cover draws on top; hiding the cover reveals
        // the preview.
        artwork.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF7852AA, 0xFFDD0035, 0xFF1A6168})); cover.setImageResource(R.drawable.phone_music); cover.setContentDescription("Offline cover art");
        artwork.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title = text("Loading your library…", 23, 0xFFFFFFFF); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(3); title.setPadding(0,dp(24),0,dp(8)); root.addView(title);
        artist = text("Saved on this phone", 14, 0xFFCCBDCF); root.addView(artist);
        status = text("OFFLINE • no connection needed", 12, 0xFFE8B8D8); status.setPadding(0,dp(16),0,dp(8)); root.addView(status);
        // A max of 1000 makes progress a per-mille fraction of the track duration.
        seek = new SeekBar(this); seek.setMax(1000); seek.setContentDescription("Offline playback position"); seek.setProgressTintList(ColorStateList.valueOf(0xFFFF6FAD)); seek.setThumbTintList(ColorStateList.valueOf(0xFFFF6FAD)); root.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); time = text("0:00 / 0:00", 12, 0xFFCCBDCF); root.addView(time);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags update the label, which previews the target time; the long cast
            // keeps duration * p from overflowing int for tracks longer than about 35 minutes.
            @Override public void onProgressChanged(SeekBar b,int p,boolean u){ if(u) time.setText(clock((long)OfflinePlaybackService.duration()*p/1000)+" / "+clock(OfflinePlaybackService.duration())); }
            @Override public void onStartTrackingTouch(SeekBar b){ seeking=true; }
            // The service is sought only on release; for example, a duration of 200000 ms at
            // progress 250 seeks to 50000 ms. The preview then follows the service position, and
            // clearing seeking lets tick update the bar again.
            @Override public void onStopTrackingTouch(SeekBar b){ OfflinePlaybackService.seek((int)((long)Math.max(0,OfflinePlaybackService.duration())*b.getProgress()/1000)); video.seekTo(OfflinePlaybackService.position()); seeking=false; } });
        LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER);
        controls.addView(action(R.drawable.phone_previous, "Previous downloaded track", () -> move(-1)));
        play = action(R.drawable.phone_pause, "Pause", () -> {
            // If the service is not running, it is started with the full queue, the saved position
            // of the current track and playing set to true; otherwise play/pause is toggled.
            // Either way, desiredPlaying is read back from the service.
            if (!OfflinePlaybackService.active()) { long[] ids = new long[queue.size()]; for (int i=0;i<ids.length;i++) ids[i]=queue.get(i); OfflinePlaybackService.open(this,current,prefs().getInt("position_"+current,0),true,ids); }
            else OfflinePlaybackService.toggle(); desiredPlaying = OfflinePlaybackService.playing(); updatePlay(); });
        GradientDrawable round = new GradientDrawable(); round.setColor(0xFFDD0035); round.setShape(GradientDrawable.OVAL); play.setBackground(round); play.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(72)));
        controls.addView(play); controls.addView(action(R.drawable.phone_next, "Next downloaded track", () -> move(1)));
        root.addView(controls);
        LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.CENTER); buttons.setPadding(0,dp(20),0,dp(16)); root.addView(buttons);
        // Repeat and shuffle are stored in the offline_player preferences, and onCreate reads them
        // back.
        repeatButton = chip("Repeat", () -> { repeat = !repeat; prefs().edit().putBoolean("repeat", repeat).apply(); updateModes(); });
        modeIcon(repeatButton, R.drawable.phone_repeat); buttons.addView(repeatButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        shuffleButton = chip("Shuffle", () -> { shuffle = !shuffle; prefs().edit().putBoolean("shuffle", shuffle).apply(); updateModes(); });
        modeIcon(shuffleButton, R.drawable.phone_shuffle); buttons.addView(shuffleButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        buttons.addView(action(R.drawable.phone_more, "Offline player options", this::showOptions));
        // At this point upNext is still null, so the null check in updateModes skips renderQueue.
        updateModes();
        LinearLayout tabs = new LinearLayout(this); tabs.setPadding(0,dp(12),0,dp(12)); root.addView(tabs);
        lyricsTab = chip("Lyrics / CC", () -> selectPanel(true)); queueTab = chip("Up next", () -> selectPanel(false));
        tabs.addView(lyricsTab, new LinearLayout.LayoutParams(0, dp(48), 1)); tabs.addView(queueTab, new LinearLayout.LayoutParams(0, dp(48), 1));
        lyrics = text("Captions will be saved automatically when available.", 20, 0xFFCCBDCF); lyrics.setPadding(dp(18),dp(20),dp(18),dp(24)); lyrics.setLineSpacing(dp(8),1); GradientDrawable panel=new GradientDrawable(); panel.setColor(0xFF251A30); panel.setCornerRadius(dp(20)); lyrics.setBackground(panel); root.addView(lyrics);
        // Called only after both panels exist; the lyrics panel is shown first.
        upNext = new LinearLayout(this); upNext.setOrientation(LinearLayout.VERTICAL); root.addView(upNext); selectPanel(true);
        // The preview is muted because the service supplies the audio; it aligns itself with the
        // service position and starts only while it is visible and the Activity is in the
        // foreground.
        video.setOnPreparedListener(p -> { p.setVolume(0, 0); video.seekTo(OfflinePlaybackService.position()); if (showVideo && foreground) video.start(); status.setText("OFFLINE • " + queue.size() + " downloaded tracks"); updatePlay(); });
        // When the preview reaches its end, it is repositioned to the service position instead of
        // stopping.
        video.setOnCompletionListener(p -> { video.seekTo(OfflinePlaybackService.position()); if (showVideo && foreground) video.start(); });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own; the
        // status line reports the failure instead.
        video.setOnErrorListener((p, w, e) -> { status.setText("This file cannot play. Try another downloaded format."); desiredPlaying = false; updatePlay(); return true; });
    }

    /**
     * The queue is re-rendered because shuffle changes the entry prefixes and the header line.
     */
    private void updateModes() { repeatButton.setText("Repeat"); shuffleButton.setText("Shuffle"); repeatButton.setSelected(repeat); shuffleButton.setSelected(shuffle); repeatButton.setBackgroundTintList(ColorStateList.valueOf(repeat?0xFFDD0035:0xFF30243E)); shuffleButton.setBackgroundTintList(ColorStateList.valueOf(shuffle?0xFFDD0035:0xFF30243E)); repeatButton.setContentDescription("Repeat current track "+(repeat?"on":"off")); shuffleButton.setContentDescription("Shuffle "+(shuffle?"on":"off")); if (upNext != null) renderQueue(); }

    /**
     * mutate keeps the bounds change off the shared drawable; explicit bounds are needed because
     * setCompoundDrawables draws with the bounds already set on the drawable.
     */
    private void modeIcon(Button b, int icon) { Drawable d = getDrawable(icon).mutate(); d.setBounds(0,0,dp(20),dp(20)); b.setCompoundDrawables(d,null,null,null); b.setCompoundDrawablePadding(dp(6)); }

    private void showOptions() {
        // Item index decides the branch: 0 shows the queue, 1 toggles the preview, 2 picks a cover
        // (request 52), 3 refreshes captions, 4 toggles the sleep timer and 5 imports lyrics
        // (request 51). The labels reflect the flags at the moment the dialog opens.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("Offline player").setItems(new String[]{"Your offline queue",showVideo?"Show cover art":"Show video preview","Change cover art","Refresh captions (needs internet)",sleepTimer?"Cancel sleep timer":"Sleep after 15 minutes","Import lyrics file"},(d,i)->{
            if(i==0) showQueue();
            else if(i==1){ showVideo=!showVideo; cover.setVisibility(showVideo?View.GONE:View.VISIBLE); if(showVideo){ Uri u=Mp3Worker.playable(this,current); if(u!=null) video.setVideoURI(u);} else video.stopPlayback(); }
            else if(i==2) pick("image/*",52);
            else if(i==3){ OfflineCaptionsWorker.schedule(this,current,true); Toast.makeText(this,"Captions will save when online. Playback continues.",Toast.LENGTH_LONG).show(); }
            else if(i==4){ sleepTimer=!sleepTimer; OfflinePlaybackService.sleep(sleepTimer); Toast.makeText(this,sleepTimer?"Playback will pause in 15 minutes":"Sleep timer canceled",Toast.LENGTH_SHORT).show(); }
            else pick("text/*",51);
        }).setNegativeButton("Close",null).show();
    }

    /**
     * Tab tints mirror the selection, and the queue is rebuilt only when its panel becomes
     * visible.
     */
    private void selectPanel(boolean lyricsPanel) { lyrics.setVisibility(lyricsPanel?View.VISIBLE:View.GONE); upNext.setVisibility(lyricsPanel?View.GONE:View.VISIBLE); lyricsTab.setSelected(lyricsPanel); queueTab.setSelected(!lyricsPanel); lyricsTab.setBackgroundTintList(ColorStateList.valueOf(lyricsPanel?0xFFDD0035:0xFF30243E)); queueTab.setBackgroundTintList(ColorStateList.valueOf(lyricsPanel?0xFF30243E:0xFFDD0035)); if(!lyricsPanel) renderQueue(); }

    /**
     * Lists at most 60 entries starting at the current track, or at 0 if current is absent. For
     * example, 100 tracks with current at index 10 show entries 10 to 69 plus a "Show full queue"
     * chip, since 100 > 70. Tapping an entry opens it as a file change.
     */
    private void renderQueue() { upNext.removeAllViews(); if(shuffle){ TextView mode=text("Shuffle is on · next track is chosen at random",13,0xFFCCBDCF); mode.setPadding(dp(12),0,dp(12),dp(12)); upNext.addView(mode); } int i=queue.indexOf(current); for(int n=Math.max(0,i); n<queue.size()&&n<Math.max(0,i)+60;n++){ long id=queue.get(n); TextView t=text((id==current?"Playing now · ":shuffle?"Queued · ":"Next · ")+MobileDownloads.store(this).getString(Long.toString(id),"Downloaded track"),16,id==current?0xFFFF6FAD:0xFFFFFFFF); t.setMinHeight(dp(64)); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(12),dp(12),dp(12),dp(12)); t.setOnClickListener(v->open(id,true)); upNext.addView(t); } if(queue.size()>Math.max(0,i)+60) upNext.addView(chip("Show full queue",this::showQueue)); }

    private void loadQueue() {
        worker.execute(() -> {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE); List<Long> valid = new ArrayList<>();
            for (String key : MobileDownloads.store(this).getAll().keySet()) {
                // A key that is not a number throws NumberFormatException and is skipped; an id is
                // kept only if DownloadManager reports it as successful and Mp3Worker.settled
                // accepts it. The cursor is closed by try-with-resources.
                try { long id = Long.parseLong(key); try(Cursor c = manager.query(new DownloadManager.Query().setFilterById(id))) { if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL && Mp3Worker.settled(this, id)) valid.add(id); } } catch (RuntimeException ignored) { }
            }
            // Sorts by descending download id.
            Collections.sort(valid, Collections.reverseOrder());
            // The result is dropped if the Activity is going away; if the requested track did not
            // survive the filtering, only a message is shown and nothing is opened.
            handler.post(() -> { if (isFinishing() || isDestroyed()) return; queue.clear(); queue.addAll(valid); if (!queue.contains(current)) { status.setText("Download unavailable. Return to your library."); return; } open(current, false); });
        });
    }

    /**
     * The position is stored per track id and clamped at 0; the video check skips saving before
     * build has run.
     */
    private void savePosition() { if (current >= 0 && video != null) prefs().edit().putInt("position_" + current, Math.max(0, OfflinePlaybackService.position())).apply(); }

    private void open(long id, boolean changingFile) {
        // Switching files saves the old track's position and starts the new one at 0, playing.
        // Calls from loadQueue and tick pass false, which keeps the restored position and play
        // state.
        if (changingFile) { savePosition(); restorePosition = 0; desiredPlaying = true; }
        // token is captured for the artwork job below; stopping the preview clears the old file.
        current = id; int token = ++generation; video.stopPlayback();
        title.setText(MobileDownloads.store(this).getString(Long.toString(id), "Downloaded track")); artist.setText("Saved on this phone");
        // Resets the caption cache and lyric marker so tick redraws for the new track. The pending
        // Glide load is cleared before the placeholder is set, so late old art does not land on
        // the new track.
        status.setText("Opening offline file…"); displayedLine=-1; Glide.with(this).clear(cover); cover.setImageResource(R.drawable.phone_music); captionState = ""; OfflineCaptionsWorker.schedule(this,id,false); loadLyrics(); renderQueue();
        Uri uri = Mp3Worker.playable(this, id);
        if (uri == null) { status.setText("File unavailable. Download it again online."); return; }
        // The service receives the whole queue as a primitive array; restorePosition is consumed
        // here so that later opens start from 0.
        long[] ids = new long[queue.size()]; for (int i=0;i<ids.length;i++) ids[i]=queue.get(i); OfflinePlaybackService.open(this,id,restorePosition,desiredPlaying,ids); restorePosition=0; if(showVideo) video.setVideoURI(uri);
        worker.execute(() -> {
            Bitmap bitmap = null; String owner = null; MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this, uri); owner = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST); byte[] art = retriever.getEmbeddedPicture();
                // Embedded art under 8 MiB is decoded in two passes: bounds first, then a sample
                // size aimed near 600 px. For example, 1500x1500 gives 1500/600 = 2, which decodes
                // to 750x750, while 500 px gives 0, which is raised to 1. With no usable art, API
                // 27 and later fall back to a frame at time 0 scaled to fit 600x600.
                if (art != null && art.length < 8_388_608) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(art, 0, art.length, options); options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 600); options.inJustDecodeBounds = false; bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options); }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) bitmap = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 600, 600);
            } catch (Exception ignored) { } finally { try { retriever.release(); } catch (Exception ignored) { } }
            // Effectively final copies so the main-thread lambda can capture them.
            Bitmap artwork = bitmap; String ownerName = owner;
            // A stale or late result recycles its bitmap and stops. A user-chosen cover file takes
            // precedence over embedded art, and its lastModified signature makes Glide reload a
            // replaced file instead of using its cache.
            handler.post(() -> { if (token != generation || isFinishing() || isDestroyed()) { if (artwork != null) artwork.recycle(); return; } if (ownerName != null && !ownerName.trim().isEmpty()) artist.setText(ownerName); File custom=new File(getFilesDir(),"offline-cover-"+id); if(custom.exists()) Glide.with(this).load(custom).signature(new ObjectKey(custom.lastModified())).into(cover); else if (artwork != null) cover.setImageBitmap(artwork); });
        });
    }

    private void move(int offset) {
        if (queue.isEmpty()) return; int index = queue.indexOf(current); int next = index + offset;
        // Shuffle picks any index except the current one. For example, with size 5 and index 2, r
        // is 0 to 3, so next = (3 + r) % 5 falls in {3, 4, 0, 1}.
        if (shuffle && offset > 0 && queue.size() > 1) next = (index + 1 + new Random().nextInt(queue.size() - 1)) % queue.size();
        // An index past either end pauses the service and preview and shows an end-of-queue
        // message instead of wrapping around.
        if (next >= 0 && next < queue.size()) open(queue.get(next), true);
        else { desiredPlaying=false; OfflinePlaybackService.pause(); video.pause(); status.setText(offset > 0 ? "End of your offline queue" : "First downloaded track"); updatePlay(); }
    }

    private void showQueue() {
        // The labels come from the download store, falling back to "Track"; the current track is
        // preselected.
        String[] labels = new String[queue.size()]; for (int i=0;i<labels.length;i++) labels[i] = MobileDownloads.store(this).getString(Long.toString(queue.get(i)), "Track");
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("Your offline queue").setSingleChoiceItems(labels,queue.indexOf(current),(d,i)->{open(queue.get(i),true);d.dismiss();}).setNegativeButton("Done",null).show();
    }

    /**
     * Request code 51 means lyrics and 52 means cover art; onActivityResult uses the code to
     * choose the size limit and the target file.
     */
    private void pick(String type, int code) { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE); try { startActivityForResult(i, code); } catch (ActivityNotFoundException e) { Toast.makeText(this, "No file picker available", Toast.LENGTH_LONG).show(); } }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The id is captured now, so the file is saved for the track that was current when the
        // result arrived; the UI is updated only if that track is still current.
        if (result != RESULT_OK || data == null || data.getData() == null) return; long id = current; Uri uri = data.getData();
        worker.execute(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // The size cap is 256 KiB for lyrics and 8 MiB for images; a null stream is
                // treated as a failed import.
                if (in == null) throw new IOException(); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count, max=code==51?256*1024:8*1024*1024;
                // The limit is checked before each write, so an oversized file fails without
                // buffering past the cap.
                while ((count = in.read(buffer)) != -1) { if (bytes.size()+count>max) throw new IOException("File is too large"); bytes.write(buffer,0,count); }
                // Overwrites any earlier import of the same kind for this track.
                File file = new File(getFilesDir(), (code==51?"offline-lyrics-":"offline-cover-") + id); try (FileOutputStream out = new FileOutputStream(file)) { bytes.writeTo(out); }
                handler.post(() -> { if (!isDestroyed() && !isFinishing() && id == current) { if(code==51) loadLyrics(); else Glide.with(this).load(file).signature(new ObjectKey(file.lastModified())).into(cover); } });
            } catch (Exception e) { handler.post(() -> { if (!isFinishing()) Toast.makeText(this, "Could not import file. Use a small lyrics or image file.", Toast.LENGTH_LONG).show(); }); }
        });
    }

    private final Runnable tick = new Runnable() { @Override public void run() {
        // If the service moved to another track on its own, the screen follows it without saving
        // position or resetting the play state.
        if (OfflinePlaybackService.active() && OfflinePlaybackService.track() != current) open(OfflinePlaybackService.track(), false);
        if (video != null) {
            int position = OfflinePlaybackService.position(), total = OfflinePlaybackService.duration();
            // Skipped while dragging; for example, position 90000 with total 180000 gives progress
            // 500 and "1:30 / 3:00", and a total of 0 gives progress 0.
            if (!seeking) { seek.setProgress(total > 0 ? (int) ((long)position*1000/total) : 0); time.setText(clock(position) + " / " + clock(total)); }
            // The preview is re-sought only when it drifts more than 1200 ms from the service,
            // which avoids constant seeking, and it follows the service's play or pause.
            if (showVideo && foreground) { if (Math.abs(video.getCurrentPosition()-position)>1200) video.seekTo(position); if (OfflinePlaybackService.playing() && !video.isPlaying()) video.start(); else if (!OfflinePlaybackService.playing()) video.pause(); }
            // floorEntry gives the last lyric line starting at or before the position. The state
            // string combines the caption state with the art version, so either change triggers a
            // reload.
            updatePlay(); Map.Entry<Long,String> line=timedLyrics.floorEntry((long)position); String state=OfflineCaptionsWorker.store(OfflinePlayerActivity.this).getString("state_"+current,"")+":"+OfflineCaptionsWorker.store(OfflinePlayerActivity.this).getLong("art_version_"+current,0);
            // On a caption or art change, lyrics are reparsed and any saved cover file is
            // reloaded.
            if(!state.equals(captionState)) { captionState=state; loadLyrics(); File art=new File(getFilesDir(),"offline-cover-"+current); if(art.exists()) Glide.with(OfflinePlayerActivity.this).load(art).signature(new ObjectKey(art.lastModified())).into(cover); }
            // Redraws only when a new line starts, showing the label, the current line and the
            // following line.
            if(line!=null&&line.getKey()!=displayedLine){displayedLine=line.getKey();Map.Entry<Long,String> next=timedLyrics.higherEntry(line.getKey());lyrics.setText(OfflineCaptionsWorker.store(OfflinePlayerActivity.this).getString("label_"+current,"Saved timed text")+"\n\n"+line.getValue()+(next==null?"":"\n\n"+next.getValue()));lyrics.setContentDescription("Current lyric: "+line.getValue());}
        }
        // Reschedules itself; onPause and onDestroy remove it.
        handler.postDelayed(this, 400);
    }};

    /**
     * Shows a placeholder based on the caption state, then reads the lyrics file off the main
     * thread, stopping once about 256K characters are read. The main thread parses tags such as
     * [m:ss], [m:ss.f] or [m:ss:fff], padding the fraction to milliseconds; for example, [01:02.5]
     * gives 60000 + 2000 + 500 = 62500. Every tag on a line maps to the same text with all bracket
     * groups stripped, and untimed files are shown as plain text.
     */
    private void loadLyrics(){ final long id=current; timedLyrics.clear(); lyricText=""; String state=OfflineCaptionsWorker.store(this).getString("state_"+id,""); lyrics.setText("queued".equals(state)?"Saving captions when online…\nPlayback continues while captions download.":"error".equals(state)?"Could not save captions. Use More → Refresh captions when online.":"No captions available for this track. Captions are source text and may not be song lyrics."); worker.execute(()->{ File f=new File(getFilesDir(),"offline-lyrics-"+id); if(!f.exists()) return; try{StringBuilder v=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(f),StandardCharsets.UTF_8))){String l;while((l=r.readLine())!=null&&v.length()<256*1024)v.append(l).append('\n');} String content=v.toString(); handler.post(()->{if(isDestroyed()||id!=current)return; lyricText=content; Pattern p=Pattern.compile("\\[(\\d+):(\\d{2})(?:[.:](\\d{1,3}))?\\]"); for(String line:content.split("\n")){Matcher m=p.matcher(line); String text=line.replaceAll("\\[[^\\]]*\\]","").trim(); while(m.find()) try{String ms=m.group(3); long millis=ms==null?0:Long.parseLong((ms+"00").substring(0,3)); timedLyrics.put(Long.parseLong(m.group(1))*60_000+Long.parseLong(m.group(2))*1000+millis,text);}catch(NumberFormatException ignored){}} lyrics.setText(timedLyrics.isEmpty()?content:"Lyrics will follow playback…"); displayedLine=-1;});}catch(IOException ignored){}}); }

    /**
     * The icon follows the service's real state, not desiredPlaying.
     */
    private void updatePlay() { play.setImageResource(OfflinePlaybackService.playing() ? R.drawable.phone_pause : R.drawable.phone_play); play.setContentDescription(OfflinePlaybackService.playing() ? "Pause offline track" : "Play offline track"); }

    /**
     * Minutes are not split into hours; for example, 75000 gives "1:15" and 3725000 gives "62:05",
     * while negative input shows "0:00".
     */
    private String clock(long ms) { long s = Math.max(0, ms / 1000); return String.format(Locale.US, "%d:%02d", s / 60, s % 60); }
    /**
     * Rounds to the nearest pixel; for example, 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String v, int size, int color) { TextView t = new TextView(this); t.setText(v); t.setTextSize(size); t.setTextColor(color); return t; }
    private ImageButton action(int icon, String description, Runnable run) { ImageButton b = new ImageButton(this); b.setImageResource(icon); b.setColorFilter(0xFFFFFFFF); b.setBackgroundColor(Color.TRANSPARENT); b.setContentDescription(description); b.setOnClickListener(v -> run.run()); b.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56))); return b; }
    private Button chip(String label, Runnable run) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF); b.setBackgroundTintList(ColorStateList.valueOf(0xFF30243E)); b.setOnClickListener(v->run.run()); return b; }
    /**
     * post runs the first tick right away, and the tick then repeats on its own.
     */
    @Override protected void onResume() { super.onResume(); foreground=true; if(video!=null&&showVideo&&OfflinePlaybackService.playing()){video.seekTo(OfflinePlaybackService.position());video.start();} handler.post(tick); }
    /**
     * Records the service state into desiredPlaying before pausing the preview, so a saved
     * instance state reflects what was really playing.
     */
    @Override protected void onPause() { foreground=false; handler.removeCallbacks(tick); if(video!=null){desiredPlaying=OfflinePlaybackService.playing();video.pause();} super.onPause(); }
    /**
     * These keys are read back in onCreate when the Activity is recreated.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putLong("download", current); outState.putInt("position", OfflinePlaybackService.position()); outState.putBoolean("playing", desiredPlaying); }
    /**
     * Raising generation drops pending artwork; removing all handler messages stops tick and
     * queued posts, and shutdownNow interrupts the worker.
     */
    @Override protected void onDestroy() { generation++; handler.removeCallbacksAndMessages(null); worker.shutdownNow(); if (video != null) video.stopPlayback(); super.onDestroy(); }
}
