/*
 * Builds and runs a phone playback screen around a shared playback fragment. onCreate adds a
 * transparent gesture surface, overlay controls, a skip-segment button and a Shorts rail to one
 * player host, and fills a scrolling details page with action chips and an Up next list. A 750 ms
 * tick on the main-thread handler reads position, loading state, button states and the current
 * video from the fragment, then refreshes these views, switches Shorts mode and rebuilds
 * suggestions. The host moves between the full page, a 64 dp mini bar above a browse feed,
 * landscape fullscreen and picture-in-picture, and resize() recomputes sizes and visibilities
 * after each move. More Shorts are fetched on one background thread, and their results are applied
 * on the main thread only while the captured load generation still matches.
 */
package com.melbetia.plus.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.liskovsoft.mediaserviceinterfaces.ContentService;
import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;
import com.melbetia.plus.common.app.presenters.PlaybackPresenter;
import com.melbetia.plus.common.exoplayer.selector.FormatItem;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.tv.ui.playback.PlaybackActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Phone playback shell. Reuses the shared playback fragment and supplies a touch overlay,
 * a mini player, Shorts controls and portrait/fullscreen handling of the player host.
 */
public final class MobilePlaybackActivity extends PlaybackActivity {
    /**
     * Found by tag in onCreate and may be null or not yet initialized, so ready() guards most
     * calls on it.
     */
    private MobilePlaybackFragment player;
    /**
     * Frame holding the gesture surface and every overlay; it is detached from playerRoot into
     * miniBar when minimized and put back on expand.
     */
    private FrameLayout host;
    private ScrollView details;
    /**
     * playerRoot is host's parent at creation time; expandMiniPlayer reinserts host into it at
     * index 1.
     */
    private LinearLayout playerRoot, topActions, shortsActions, suggestions, copy, miniInfo;
    private FrameLayout touchControls, miniFeed;
    /**
     * At most one dialog opened through showPhoneDialog is tracked here; Back dismisses it before
     * anything else.
     */
    private AlertDialog activePhoneDialog;
    private ImageButton play, closeButton, shortsPlay, settingsButton, miniPause, miniClose,
            miniPrevious, miniNext;
    private ProgressBar buffering, shortsProgress;
    private MobileSegmentSeekBar seek;
    private TextView title, metadata, time, shortsTitle, miniTitle;
    private Button segmentSkip;
    /**
     * Non-null means a skip prompt is live; the tick and resize() read it to keep or hide
     * segmentSkip.
     */
    private Runnable segmentSkipAction;
    /**
     * segmentPromptStart is the playback position when the prompt appeared; the tick drops the
     * prompt if playback moves more than 1000 ms before it.
     */
    private long segmentPromptEnd, segmentPromptStart;
    private String segmentPromptVideo;
    /**
     * Defaults used when showSegmentPrompt gets an empty category or before setSegmentStatus has
     * been called.
     */
    private String segmentCategory = "Segment", segmentStatus = "Checking";
    private LinearLayout miniBar;
    /**
     * Id whose title and metadata are in the details page; the tick rewrites them only when the
     * current id differs or the title is empty.
     */
    private String renderedVideo;
    private String suggestionsVideo;
    /**
     * Fingerprint of the last rendered Up next list; setting it to "" forces the next renderUpNext
     * call to rebuild.
     */
    private String suggestionsSignature = "";
    /**
     * Number of suggestion rows shown: starts at 12, grows by 12 per Show more up to 120, and
     * resets to 12 when the video changes.
     */
    private int suggestionLimit = 12;
    /**
     * manualFullscreen is set only by toggleFullscreen and keeps the upright listener from
     * releasing the orientation lock.
     */
    private boolean seeking, shortsMode, muted, manualFullscreen;
    private boolean miniMode;
    /**
     * Timestamps from elapsedRealtime: swipes closer than 650 ms apart are ignored, and page loads
     * are spaced at least 5 s apart.
     */
    private long lastShortSwipe, lastShortLoad;
    /**
     * shortsAdvancePending marks a forward swipe past the end of the queue that should open the
     * first new Short once the next page arrives.
     */
    private boolean shortsLoading, shortsAdvancePending;
    /**
     * Bumped in onDestroy; each load captures it and discards its posted result if the value has
     * changed.
     */
    private int shortsGeneration;
    /**
     * Video playing when the pending advance was requested; if another video is playing when the
     * page arrives, the advance is dropped.
     */
    private String shortsPendingVideo;
    /**
     * Last page received; its next-page key drives the following continuation request.
     */
    private MediaGroup shortsPage;
    /**
     * Chip per action id, in insertion order; the tick marks chips whose button state is 1 as
     * selected.
     */
    private final Map<Integer, Button> stateActions = new LinkedHashMap<>();
    /**
     * Ordered Shorts with unique ids, seeded from the current video's group and extended by each
     * loaded page; trimmed from the front past 240.
     */
    private final List<Video> shortsQueue = new ArrayList<>();
    /**
     * A single worker thread, so loads never overlap; shortsLoading also stops new ones being
     * queued.
     */
    private final ExecutorService shortsLoader = Executors.newSingleThreadExecutor();
    /**
     * Continuation keys already requested; a repeated key falls back to a fresh Shorts feed, and
     * the set is emptied once it exceeds 256.
     */
    private final Set<String> shortsPages = new HashSet<>();
    /**
     * Posted with a delay by scheduleControlsHide and removed whenever the controls must stay up.
     */
    private final Runnable hideTouchControls = () -> setControlsVisible(false);
    /**
     * Main-looper handler shared by the tick, the auto-hide and the Shorts results, so all of them
     * touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One-shot listener enabled by Back when leaving fullscreen; it disables itself at the first
     * upright reading.
     */
    private OrientationEventListener upright;

    /** Shows segment ranges on the seek bar. */
    public void setPhoneSegments(List<SeekBarSegment> segments) {
        // seek is created in onCreate, so calls arriving before that are dropped.
        if (seek != null) seek.setSegments(segments);
    }

    /** Updates the state shown by the Playback options SponsorBlock entry. */
    public void setSegmentStatus(String status) {
        // Only stored; playbackMenu reads it when it builds its list, so an already open menu
        // keeps the old text.
        segmentStatus = status;
    }

    /**
     * Polling loop started by onResume and removed by onPause; it does all per-frame UI sync only
     * while the engine is initialized but reposts itself either way.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && player.isEngineInitialized()) {
                // Tells the fragment the host size, whether the player is compact (mini bar or
                // picture-in-picture) and whether the overlay controls cover it.
                player.adaptCaptions(host.getWidth(), host.getHeight(),
                        miniMode
                                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        && isInPictureInPictureMode()),
                        touchControls.getVisibility() == View.VISIBLE && !miniMode);
                // Negative values are clamped to 0 so the per-mille math and clock() never see
                // them.
                long duration = Math.max(0, player.getDurationMs()), position = Math.max(0, player.getPositionMs());
                // Progress is in thousandths of the duration, e.g. 30 000 ms of 120 000 ms gives
                // 250; the thumb is left alone while the user drags, and a zero duration gives 0
                // instead of dividing by zero.
                if (!seeking) seek.setProgress(duration > 0 ? (int) (position * 1000 / duration) : 0);
                time.setText(clock(position) + " / " + clock(duration));
                boolean loading = player.isLoading();
                buffering.setVisibility(loading && !miniMode ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE keeps the play button's 64 dp slot, so the transport
                // row does not shift while loading.
                play.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                seek.setEnabled(duration > 0);
                for (Map.Entry<Integer, Button> action : stateActions.entrySet()) {
                    // A button state of 1 is treated as on; the chip turns accent colored and the
                    // subscribe chip also changes its label.
                    boolean selected = player.getButtonState(action.getKey()) == 1;
                    action.getValue().setSelected(selected);
                    action.getValue().setTextColor(selected ? 0xffdd0035 : 0xff18181b);
                    if (action.getKey() == R.id.action_subscribe) {
                        action.getValue().setText(selected ? "Subscribed" : "Subscribe");
                    }
                }
                play.setImageResource(player.getPlayWhenReady()
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                play.setContentDescription(player.getPlayWhenReady() ? "Pause video" : "Play video");
                Video current = player.getVideo();
                // Runs before the steps that read shortsMode, so the Up next check at the end
                // already sees the mode chosen for this video.
                updateShorts(current);
                // The prompt goes away when playback reaches its end, jumps back more than a
                // second before its start, or the video changes; e.g. start 60 000 and end 90 000
                // keep it at 59 500 but clear it at 58 500 or 90 000.
                if (segmentSkipAction != null && (
                        position >= segmentPromptEnd || position < segmentPromptStart - 1000
                                || current == null
                                || !Objects.equals(segmentPromptVideo, current.videoId))) {
                    clearSegmentPrompt();
                }
                // miniTitle and miniPause exist only while the mini bar is built, so they are
                // touched only in mini mode.
                if (miniMode) {
                    miniTitle.setText(current == null ? title.getText() : current.getTitle());
                    miniPause.setImageResource(player.getPlayWhenReady()
                            ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                    miniPause.setContentDescription(
                            player.getPlayWhenReady() ? "Pause video" : "Play video");
                }
                // The details text is written once per video instead of on every tick.
                if (current != null && (!Objects.equals(renderedVideo, current.videoId)
                        || title.length() == 0)) {
                    renderedVideo = current.videoId;
                    title.setText(current.getTitle());
                    metadata.setText(current.getSecondTitle());
                }
                // Shorts mode hides the details page, so suggestions are not rebuilt then.
                if (!shortsMode) renderUpNext(current);
            }
            // Reposts unconditionally; onPause and onDestroy are what stop the loop.
            handler.postDelayed(this, 750);
        }
    };

    /**
     * Converts dp to pixels rounded to the nearest pixel, e.g. density 2.75 turns 10 into 27.5 +
     * 0.5 = 28.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override protected void initTheme() {
        // Applies the phone player theme in place of the base activity's theme.
        setTheme(R.style.Melbetia_Phone_Player);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the sensor pick the orientation at start; Shorts, mini mode and fullscreen later
        // override this.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // After Back leaves fullscreen, portrait holds until the device is held upright; then the
        // sensor decides the orientation again.
        upright = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int degrees) {
                // Readings within 30 degrees of upright (0 to 30 or 330 to 359) pass; any other
                // reading returns early and leaves the listener running.
                if (degrees == ORIENTATION_UNKNOWN || (degrees > 30 && degrees < 330)) return;
                disable();
                // Leaves the lock in place if fullscreen, mini mode or Shorts set their own
                // orientation in the meantime.
                if (!manualFullscreen && !miniMode && !shortsMode)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        };
        // The fragment is looked up by the playback tag and cast to the phone subclass.
        player = (MobilePlaybackFragment) getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.playback_tag));
        host = findViewById(R.id.phone_player_host);
        details = findViewById(R.id.phone_player_details);
        // playerRoot must be a LinearLayout because minimizePlayer and expandMiniPlayer add views
        // to it with LinearLayout params.
        playerRoot = (LinearLayout) host.getParent();
        miniFeed = findViewById(R.id.phone_mini_feed);
        // Added to host before every overlay, so the overlays sit above it and receive touches
        // first where they overlap.
        View surface = new View(this);
        surface.setContentDescription("Video. Tap for controls; double tap left or right to seek ten seconds.");
        GestureDetector gestures = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) {
                        // Returning true from onDown is needed for the detector to keep delivering
                        // taps and flings for the gesture.
                        return true;
                    }

                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        // Single tap: in Shorts it toggles playback, in mini mode it expands,
                        // otherwise it flips the overlay's visibility.
                        if (shortsMode && ready()) player.setPlayWhenReady(!player.getPlayWhenReady());
                        else if (miniMode) expandMiniPlayer();
                        else setControlsVisible(touchControls.getVisibility() != View.VISIBLE);
                        return true;
                    }

                    @Override public boolean onFling(MotionEvent start, MotionEvent end,
                            float velocityX, float velocityY) {
                        // In Shorts a mostly vertical fling longer than 64 dp moves to the next
                        // Short when swiped up and the previous one when swiped down.
                        if (start != null && shortsMode
                                && Math.abs(end.getY() - start.getY()) > dp(64)
                                && Math.abs(velocityY) > Math.abs(velocityX)) {
                            moveShort(end.getY() < start.getY() ? 1 : -1);
                            return true;
                        }
                        // Otherwise a downward, mostly vertical fling longer than 56 dp minimizes;
                        // this also catches a 60 dp downward fling in Shorts, which is too short
                        // for the first branch.
                        if (start != null && !miniMode
                                && end.getY() - start.getY() > dp(56)
                                && velocityY > Math.abs(velocityX)) {
                            minimizePlayer();
                            return true;
                        }
                        return false;
                    }

                    @Override public boolean onDoubleTap(MotionEvent event) {
                        // In Shorts a double tap sends the like action instead of seeking.
                        if (shortsMode) {
                            dispatch(R.id.action_thumbs_up);
                            return true;
                        }
                        // Taps in the left half seek back ten seconds and taps in the right half
                        // seek forward.
                        seekBy(event.getX() < host.getWidth() / 2 ? -10_000 : 10_000);
                        setControlsVisible(true);
                        return true;
                    }
                });
        // Every touch on the surface goes through the detector, whose return value tells the view
        // whether the event was consumed.
        surface.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
        host.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        touchControls = new FrameLayout(this);
        // Dark top-to-bottom scrim behind the overlay controls, heaviest at the bottom where the
        // seek bar sits.
        touchControls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x66000000, 0x11000000, 0xbb000000}));
        LinearLayout transport = new LinearLayout(this);
        transport.setGravity(Gravity.CENTER);
        transport.addView(button(android.R.drawable.ic_media_previous, "Previous video",
                view -> { if (ready()) player.skipToPrevious(); }));
        // Kept in a field so the tick can swap its icon and description between play and pause.
        play = button(android.R.drawable.ic_media_pause, "Pause video",
                view -> { if (ready()) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        play.setPadding(dp(14), dp(14), dp(14), dp(14));
        transport.addView(play, new LinearLayout.LayoutParams(dp(64), dp(64)));
        transport.addView(button(android.R.drawable.ic_media_next, "Next video",
                view -> { if (ready()) player.skipToNext(); }));
        FrameLayout.LayoutParams transportParams =
                new FrameLayout.LayoutParams(MATCH_PARENT, dp(72), Gravity.CENTER);
        // The bottom margin lifts the centered transport row above the seek bar area.
        transportParams.bottomMargin = dp(32);
        touchControls.addView(transport, transportParams);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(10), 0, dp(10), 0);
        seek = new MobileSegmentSeekBar(this);
        // Seek bar units are thousandths of the duration, the same scale the tick and the listener
        // below use.
        seek.setMax(1000);
        seek.setContentDescription("Video position");
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffdd0035));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xffdd0035));
        bottom.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        time = text("0:00 / 0:00", 12, 0xffffffff);
        bottomRow.addView(time, new LinearLayout.LayoutParams(0, dp(32), 1));
        bottomRow.addView(button(android.R.drawable.ic_menu_crop, "Toggle fullscreen",
                view -> toggleFullscreen()));
        bottom.addView(bottomRow);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag stops the tick from moving the thumb and cancels the pending
                // auto-hide.
                seeking = true; handler.removeCallbacks(hideTouchControls);
            }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the time label follows the thumb; e.g. progress 250 of a
                // 200 000 ms video shows 0:50 / 3:20.
                if (fromUser && ready())
                    time.setText(clock(player.getDurationMs() * progress / 1000) + " / "
                            + clock(player.getDurationMs()));
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once on release, and only when the duration is known; the
                // auto-hide timer then restarts.
                if (ready() && player.getDurationMs() > 0)
                    player.setPositionMs(player.getDurationMs() * seekBar.getProgress() / 1000);
                seeking = false; scheduleControlsHide();
            }
        });
        touchControls.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        host.addView(touchControls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        buffering = new ProgressBar(this);
        buffering.setContentDescription("Buffering video");
        buffering.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xffdd0035));
        // Spinner centered in host; the tick shows it only while loading outside mini mode.
        host.addView(buffering, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        closeButton = button(android.R.drawable.ic_menu_close_clear_cancel, "Stop and close video",
                view -> finishReally());
        host.addView(closeButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.START));

        // Top-right row of quality, size, picture-in-picture and options buttons, shown and hidden
        // together with the overlay.
        topActions = new LinearLayout(this);
        topActions.setGravity(Gravity.CENTER_VERTICAL);
        Button quality = new Button(this);
        quality.setText("Quality");
        quality.setAllCaps(false);
        quality.setTextSize(12);
        quality.setTextColor(0xffffffff);
        quality.setBackgroundColor(Color.TRANSPARENT);
        quality.setContentDescription("Video quality");
        quality.setOnClickListener(view -> {
            // Opens the video track chooser only when the engine is ready; otherwise the tap does
            // nothing.
            if (ready()) formats(player.getVideoFormats(), "Video quality");
        });
        topActions.addView(quality, new LinearLayout.LayoutParams(dp(80), dp(48)));
        Button resize = new Button(this);
        resize.setText("Size");
        resize.setAllCaps(false);
        resize.setTextSize(12);
        resize.setTextColor(0xffffffff);
        resize.setBackgroundColor(Color.TRANSPARENT);
        resize.setContentDescription("Fit, fill or stretch video");
        resize.setOnClickListener(view -> resizeMenu());
        topActions.addView(resize, new LinearLayout.LayoutParams(dp(56), dp(48)));
        topActions.addView(button(R.drawable.phone_pip, "Picture in picture",
                view -> enterPhonePip()));
        settingsButton = button(android.R.drawable.ic_menu_more, "More playback options",
                view -> playbackMenu());
        topActions.addView(settingsButton);
        host.addView(topActions, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.END));
        // Hidden until showSegmentPrompt; sized and labeled by positionSegmentPrompt.
        segmentSkip = new Button(this);
        segmentSkip.setAllCaps(false);
        segmentSkip.setText("Skip segment");
        segmentSkip.setTextSize(12);
        segmentSkip.setTextColor(Color.WHITE);
        GradientDrawable skipBackground = new GradientDrawable();
        skipBackground.setColor(0xffdd0035);
        skipBackground.setCornerRadius(dp(20));
        segmentSkip.setBackground(skipBackground);
        segmentSkip.setVisibility(View.GONE);
        segmentSkip.setOnClickListener(view -> {
            // The action is read into a local first because clearSegmentPrompt nulls the field
            // before it runs.
            Runnable action = segmentSkipAction;
            clearSegmentPrompt();
            if (action != null && ready()) {
                action.run();
                // Uses the category stored with the prompt, so the message names what was skipped.
                Toast.makeText(this, "Skipped " + segmentCategory, Toast.LENGTH_LONG).show();
            }
        });
        host.addView(segmentSkip, new FrameLayout.LayoutParams(
                dp(120), dp(40), Gravity.TOP | Gravity.END));
        // Vertical column placed in the details scroll view, holding title, metadata, chips,
        // comments row and Up next.
        copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(16), dp(16), dp(16), dp(24));
        details.addView(copy);
        title = text("", 18, 0xff000000);
        title.setTypeface(null, Typeface.BOLD);
        copy.addView(title);
        metadata = text("", 13, 0xff666666);
        metadata.setPadding(0, dp(8), 0, dp(16));
        copy.addView(metadata);
        // Each chip is registered in stateActions so the tick can reflect its button state.
        LinearLayout actionChips = new LinearLayout(this);
        actionChip(actionChips, "Channel", R.id.action_channel);
        actionChip(actionChips, "Subscribe", R.id.action_subscribe);
        actionChip(actionChips, "Like", R.id.action_thumbs_up);
        actionChip(actionChips, "Dislike", R.id.action_thumbs_down);
        actionChip(actionChips, "Save", R.id.action_playlist_add);
        android.widget.HorizontalScrollView actionScroll = new android.widget.HorizontalScrollView(this);
        actionScroll.addView(actionChips);
        copy.addView(actionScroll);

        LinearLayout commentsRow = new LinearLayout(this);
        commentsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Both the icon and the label open comments through the same action.
        ImageButton comments = button(R.drawable.phone_comments, "Open comments",
                view -> dispatch(R.id.action_chat));
        comments.setColorFilter(0xffdd0035);
        commentsRow.addView(comments);
        TextView commentsText = text("Comments", 15, 0xff18181b);
        commentsText.setGravity(Gravity.CENTER_VERTICAL);
        commentsText.setMinHeight(dp(48));
        commentsText.setOnClickListener(view -> dispatch(R.id.action_chat));
        commentsRow.addView(commentsText);
        copy.addView(commentsRow);
        TextView upNext = text("Up next", 18, 0xff000000);
        upNext.setPadding(0, dp(24), 0, dp(12));
        copy.addView(upNext);
        // Filled and rebuilt by renderUpNext.
        suggestions = new LinearLayout(this);
        suggestions.setOrientation(LinearLayout.VERTICAL);
        copy.addView(suggestions);
        // Built after the other overlays, so the Shorts rail, caption and progress bar are stacked
        // on top of them.
        buildShortsControls();
        // Removes a mini_browse fragment kept by the fragment manager from an earlier instance, so
        // the page does not start with a feed that belongs to mini mode.
        Fragment staleFeed = getSupportFragmentManager().findFragmentByTag("mini_browse");
        if (staleFeed != null) getSupportFragmentManager().beginTransaction()
                .remove(staleFeed).commitNow();
        // Applies the first sizing pass for the current orientation and mode.
        resize();
    }

    /**
     * Builds the right-hand Shorts rail, the bottom caption and a thin progress line; all start
     * hidden and updateShorts shows them.
     */
    private void buildShortsControls() {
        shortsActions = new LinearLayout(this);
        shortsActions.setOrientation(LinearLayout.VERTICAL);
        shortsActions.setGravity(Gravity.CENTER);
        shortsPlay = button(android.R.drawable.ic_media_pause, "Pause Short",
                view -> { if (ready()) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        shortsActions.addView(shortsPlay);
        shortsActions.addView(button(android.R.drawable.ic_media_previous, "Previous Short",
                view -> moveShort(-1)));
        shortsActions.addView(button(android.R.drawable.ic_media_next, "Next Short",
                view -> moveShort(1)));
        shortsActions.addView(button(R.drawable.phone_comments, "Short comments",
                view -> dispatch(R.id.action_chat)));
        shortsActions.addView(button(android.R.drawable.ic_menu_share, "Share Short",
                view -> shareVideo()));
        shortsActions.addView(button(R.drawable.phone_more, "Short options", view -> playbackMenu()));
        FrameLayout.LayoutParams rail = new FrameLayout.LayoutParams(
                dp(52), WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        rail.bottomMargin = dp(72);
        rail.rightMargin = dp(8);
        host.addView(shortsActions, rail);
        shortsTitle = text("", 16, 0xffffffff);
        shortsTitle.setMaxLines(3);
        shortsTitle.setShadowLayer(dp(3), 0, dp(1), 0xff000000);
        // The 76 dp right padding keeps the caption clear of the 52 dp rail and its 8 dp margin.
        shortsTitle.setPadding(dp(16), dp(12), dp(76), dp(16));
        shortsTitle.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00000000, 0xbb000000}));
        FrameLayout.LayoutParams caption = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        caption.bottomMargin = dp(8);
        host.addView(shortsTitle, caption);
        shortsProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Same thousandths scale as the main seek bar.
        shortsProgress.setMax(1000);
        shortsProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffdd0035));
        host.addView(shortsProgress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.BOTTOM));
        shortsActions.setVisibility(View.GONE);
        shortsTitle.setVisibility(View.GONE);
        shortsProgress.setVisibility(View.GONE);
    }

    private void moveShort(int direction) {
        if (!ready()) return;
        long now = SystemClock.elapsedRealtime();
        // Swipes within 650 ms of the last accepted one are ignored, so one fast gesture cannot
        // skip several Shorts.
        if (now - lastShortSwipe < 650) return;
        lastShortSwipe = now;
        // A backward swipe cancels a pending forward advance.
        if (direction < 0) shortsAdvancePending = false;
        // Finds the current video in the queue by id; index stays -1 if it is not there.
        Video current = player.getVideo();
        int index = -1;
        for (int i = 0; i < shortsQueue.size(); i++)
            if (Objects.equals(shortsQueue.get(i).videoId, current == null ? null : current.videoId)) {
                index = i; break;
            }
        int target = index + direction;
        // A valid neighbor is opened directly, e.g. queue of 10, index 7, forward gives target 8.
        if (index >= 0 && target >= 0 && target < shortsQueue.size()) {
            PlaybackPresenter.instance(this).openVideo(shortsQueue.get(target));
            player.setPlayWhenReady(true);
        } else if (direction > 0) {
            shortsAdvancePending = true;
            shortsPendingVideo = current == null ? null : current.videoId;
            loadShortsPage();
        } else {
            Toast.makeText(this, "This is the first Short", Toast.LENGTH_SHORT).show();
        }
        // Prefetches when fewer than five Shorts remain after the target, e.g. target 8 of 10
        // leaves 2; loadShortsPage ignores calls made within 5 s of the last start.
        if (direction > 0 && shortsQueue.size() - target < 5) loadShortsPage();
    }

    /**
     * Called on every tick; it decides Shorts mode from the current video, seeds the queue,
     * prefetches and drives the Shorts overlay.
     */
    private void updateShorts(Video current) {
        // Mini mode turns Shorts mode off, so the mini bar shows the regular layout.
        boolean shorts = current != null && current.isShorts && !miniMode;
        if (shorts && current.getGroup() != null && current.getGroup().getVideos() != null) {
            // The first Shorts video seeds the queue and the paging state from its own group.
            if (shortsQueue.isEmpty()) {
                shortsPage = current.getGroup().getMediaGroup();
                appendShorts(current.getGroup());
            }
            // Defaults to 0 when the current video is missing from the queue, which makes a
            // near-empty queue prefetch.
            int index = 0;
            for (int i = 0; i < shortsQueue.size(); i++)
                if (Objects.equals(shortsQueue.get(i).videoId, current.videoId)) {
                    index = i; break;
                }
            // Prefetches when fewer than five remain from the current position, e.g. index 4 of 8
            // leaves 4.
            if (shortsQueue.size() - index < 5) loadShortsPage();
        }
        if (shorts != shortsMode) {
            shortsMode = shorts;
            // Entering Shorts locks portrait; leaving releases the lock and resize() relayouts the
            // host.
            setRequestedOrientation(shorts
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            resize();
        }
        boolean pictureInPicture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInPictureInPictureMode();
        // The rail, caption and progress bar are hidden in picture-in-picture even for a Short.
        int shortsVisibility = shorts && !pictureInPicture ? View.VISIBLE : View.GONE;
        shortsActions.setVisibility(shortsVisibility);
        shortsTitle.setVisibility(shortsVisibility);
        shortsProgress.setVisibility(shortsVisibility);
        // The rest applies only while the current video is a Short.
        if (!shorts) return;
        // The regular overlay is forced off on every tick so a tap or timer cannot bring it back
        // over a Short.
        touchControls.setVisibility(View.GONE);
        topActions.setVisibility(View.GONE);
        closeButton.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
        shortsTitle.setText(current.getTitle() + "\n" + (current.getAuthor() == null ? "" : current.getAuthor()));
        shortsPlay.setImageResource(player.getPlayWhenReady()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        shortsPlay.setContentDescription(player.getPlayWhenReady() ? "Pause Short" : "Play Short");
        // Progress in thousandths of the duration; 0 until the duration is known.
        shortsProgress.setProgress(player.getDurationMs() > 0
                ? (int) (player.getPositionMs() * 1000 / player.getDurationMs()) : 0);
    }

    /**
     * Adds allowed Shorts from a group to the queue, skipping nulls, non-Shorts and ids already
     * present, including duplicates inside the same group.
     */
    private void appendShorts(VideoGroup group) {
        if (group == null || group.getVideos() == null) return;
        Set<String> known = new HashSet<>();
        for (Video existing : shortsQueue) known.add(existing.videoId);
        for (Video video : group.getVideos())
            if (video != null && video.isShorts && ShortsPolicy.allows(video)
                    && known.add(video.videoId)) shortsQueue.add(video);
    }

    private void loadShortsPage() {
        // Skips the load while one is running, while finishing, or within 5 s of the last start;
        // the timestamp is set at start, so a failed load also waits 5 s before a retry.
        if (shortsLoading || isFinishing()
                || SystemClock.elapsedRealtime() - lastShortLoad < 5_000) return;
        lastShortLoad = SystemClock.elapsedRealtime();
        shortsLoading = true;
        // Generation and page are read on the main thread and captured for the worker.
        int generation = shortsGeneration;
        MediaGroup currentPage = shortsPage;
        shortsLoader.execute(() -> {
            try {
                ContentService service = YouTubeServiceManager.instance().getContentService();
                String continuation = currentPage == null ? null
                        : currentPage.getNextPageKey();
                MediaGroup grouped;
                // An unseen next-page key continues the current page; no page, no key or a
                // repeated key fetches the Shorts feed afresh and blocks the worker until its last
                // item arrives.
                if (continuation != null && !shortsPages.contains(continuation)) {
                    shortsPages.add(continuation);
                    grouped = service.continueGroup(currentPage);
                } else {
                    grouped = service.getShortsObserve().blockingLast();
                }
                VideoGroup group = VideoGroup.from(grouped);
                // Queue and views are changed only on the main thread, and only if the activity
                // has not been destroyed or started finishing since the load began.
                handler.post(() -> {
                    if (generation != shortsGeneration || isFinishing()) return;
                    shortsLoading = false;
                    shortsPage = grouped;
                    int before = shortsQueue.size();
                    appendShorts(group);
                    // Trims old entries when the queue held more than 240 before this page: at
                    // most before - 120 and no closer than 30 behind the current video.
                    if (before > 240 && ready()) {
                        String currentId = player.getVideo() == null ? null : player.getVideo().videoId;
                        int current = 0;
                        for (int i = 0; i < shortsQueue.size(); i++)
                            if (Objects.equals(currentId, shortsQueue.get(i).videoId)) { current = i; break; }
                        // E.g. before 250 and current at 200 gives min(130, 170) = 130 removed;
                        // before becomes 120 and still indexes the first new item.
                        int remove = Math.min(before - 120, Math.max(0, current - 30));
                        shortsQueue.subList(0, remove).clear();
                        before -= remove;
                    }
                    if (shortsPages.size() > 256) shortsPages.clear();
                    if (shortsAdvancePending) {
                        shortsAdvancePending = false;
                        // The pending advance opens the first appended Short, at index before,
                        // only if the page added something and the same video is still playing.
                        if (shortsQueue.size() > before && ready()
                                && Objects.equals(shortsPendingVideo, player.getVideo() == null
                                        ? null : player.getVideo().videoId)) {
                            PlaybackPresenter.instance(this).openVideo(shortsQueue.get(before));
                            player.setPlayWhenReady(true);
                        } else {
                            Toast.makeText(this, "No new Shorts yet. Swipe again to retry.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception error) {
                // Failures reset the loading and pending flags on the main thread; a result from
                // an older generation is ignored.
                handler.post(() -> {
                    if (generation != shortsGeneration) return;
                    shortsLoading = false; shortsAdvancePending = false;
                    Toast.makeText(this, "Could not load more Shorts. Swipe to retry.",
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Reports whether playback is running; false whenever the engine is not ready.
     */
    boolean notificationPlaying() { return ready() && player.getPlayWhenReady(); }
    String notificationTitle() {
        Video current = ready() ? player.getVideo() : null;
        String result = current == null ? null : current.getTitle();
        // A missing or blank title falls back to a fixed app label.
        return result == null || result.trim().isEmpty() ? "Melbetia+ playback" : result;
    }
    /**
     * Accepts PREVIOUS, NEXT and TOGGLE; any other command, or any command before the engine is
     * ready, does nothing.
     */
    void notificationCommand(String command) {
        if (!ready()) return;
        if ("PREVIOUS".equals(command)) player.skipToPrevious();
        else if ("NEXT".equals(command)) player.skipToNext();
        else if ("TOGGLE".equals(command)) player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    /**
     * Most player calls in this class check this first because the fragment or its engine may not
     * exist yet.
     */
    private boolean ready() { return player != null && player.isEngineInitialized(); }

    /** Shows a skip button for the current segment until playback leaves it. */
    public void showSegmentPrompt(String category, long endMs, Runnable seekAction) {
        // The prompt is not shown before the views exist or the engine is ready.
        if (segmentSkip == null || !ready()) return;
        segmentSkipAction = seekAction;
        segmentPromptEnd = endMs;
        // The start is the position at the moment of the call, not the segment's own start; the
        // tick measures back-jumps from it.
        segmentPromptStart = player.getPositionMs();
        Video current = player.getVideo();
        segmentPromptVideo = current == null ? null : current.videoId;
        // An empty category becomes "Segment" for both the label and the skip message.
        segmentCategory = TextUtils.isEmpty(category) ? "Segment" : category;
        segmentSkip.setContentDescription("Skip " + segmentCategory);
        positionSegmentPrompt();
        segmentSkip.setVisibility(View.VISIBLE);
    }

    /** Hides the segment skip button. */
    public void clearSegmentPrompt() {
        segmentSkipAction = null;
        if (segmentSkip != null) segmentSkip.setVisibility(View.GONE);
    }

    /**
     * Resizes the skip button for the current mode: a small category-only label in the mini bar
     * and a larger "Skip …" label otherwise.
     */
    private void positionSegmentPrompt() {
        if (segmentSkip == null) return;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) segmentSkip.getLayoutParams();
        params.width = dp(miniMode ? 80 : 168);
        params.height = dp(miniMode ? 40 : 48);
        params.topMargin = dp(miniMode ? 12 : 56);
        params.rightMargin = dp(miniMode ? 4 : 12);
        segmentSkip.setLayoutParams(params);
        segmentSkip.setText(miniMode ? segmentCategory : "Skip " + segmentCategory);
        segmentSkip.setSingleLine(true);
        segmentSkip.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Moves the player host into a mini bar above a browse feed. */
    private void minimizePlayer() {
        // Ignored when already minimized or after the state is saved, since commitNow on the feed
        // fragment would throw then.
        if (miniMode || getSupportFragmentManager().isStateSaved()) return;
        miniMode = true;
        // Mini mode clears fullscreen and locks portrait, and the full page's overlays and details
        // are hidden.
        manualFullscreen = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        touchControls.setVisibility(View.GONE);
        topActions.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        buffering.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        miniFeed.setVisibility(View.VISIBLE);
        // A new mini bar is built on each minimize; expandMiniPlayer detaches it.
        miniBar = new LinearLayout(this);
        miniBar.setGravity(Gravity.CENTER_VERTICAL);
        miniBar.setBackgroundColor(0xfff5f5f7);
        miniBar.setElevation(dp(8));
        // host is removed from its parent first because a view can only have one parent.
        playerRoot.removeView(host);
        miniBar.addView(host, new LinearLayout.LayoutParams(miniPreviewWidth(), dp(64)));
        miniInfo = new LinearLayout(this);
        miniInfo.setOrientation(LinearLayout.VERTICAL);
        miniInfo.setPadding(dp(10), 0, dp(4), 0);
        miniTitle = text(title.getText(), 13, 0xff18181b);
        miniTitle.setMaxLines(2);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniInfo.addView(miniTitle);
        TextView expand = text("Tap to expand", 11, 0xff666666);
        miniInfo.addView(expand);
        miniInfo.setContentDescription("Expand video player");
        miniInfo.setOnClickListener(view -> expandMiniPlayer());
        miniBar.addView(miniInfo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        miniPrevious = button(android.R.drawable.ic_media_previous, "Previous video",
                view -> { if (ready()) player.skipToPrevious(); });
        miniPrevious.setColorFilter(0xff18181b);
        miniBar.addView(miniPrevious);
        miniPause = button(android.R.drawable.ic_media_pause, "Pause video",
                view -> { if (ready()) player.setPlayWhenReady(!player.getPlayWhenReady()); });
        miniPause.setColorFilter(0xff18181b);
        miniBar.addView(miniPause);
        miniNext = button(android.R.drawable.ic_media_next, "Next video",
                view -> { if (ready()) player.skipToNext(); });
        miniNext.setColorFilter(0xff18181b);
        miniBar.addView(miniNext);
        miniClose = button(android.R.drawable.ic_menu_close_clear_cancel, "Close mini player",
                view -> finishReally());
        miniClose.setColorFilter(0xff18181b);
        miniBar.addView(miniClose);
        // The bar is appended at the end of playerRoot, below the mini feed container.
        playerRoot.addView(miniBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));
        // Shows a home feed under the mini bar, tagged so expand and onCreate can find and remove
        // it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.phone_mini_feed, new MobileHomeFragment(), "mini_browse")
                .commitNow();
        resize();
    }

    /** Restores the full playback page around the same player host. */
    public void expandMiniPlayer() {
        // Same guards as minimize: only from mini mode and before state is saved.
        if (!miniMode || getSupportFragmentManager().isStateSaved()) return;
        miniMode = false;
        miniBar.removeView(host);
        playerRoot.removeView(miniBar);
        // host returns at index 1 with wrap-content height; resize() then sets its real height.
        playerRoot.addView(host, 1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        miniFeed.setVisibility(View.GONE);
        Fragment feed = getSupportFragmentManager().findFragmentByTag("mini_browse");
        if (feed != null) getSupportFragmentManager().beginTransaction()
                .remove(feed).commitNow();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        resize();
        // Shows the overlay right away, which also starts the auto-hide timer.
        setControlsVisible(true);
    }

    private int miniPreviewWidth() {
        // The mini preview is 64 dp wide on screens under 360 dp wide and 80 dp otherwise.
        return dp(getResources().getConfiguration().screenWidthDp < 360 ? 64 : 80);
    }

    private void seekBy(long deltaMs) {
        if (!ready() || player.getDurationMs() <= 0) return;
        // Clamps the target to the video, e.g. at 5 000 ms a ten-second step back lands on 0.
        player.setPositionMs(Math.max(0, Math.min(player.getDurationMs(),
                player.getPositionMs() + deltaMs)));
        setControlsVisible(true);
    }

    private void toggleFullscreen() {
        // Decides from the current orientation, not from manualFullscreen: portrait goes to sensor
        // landscape and sets the flag, landscape releases the lock and clears it.
        boolean fullscreen = getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        manualFullscreen = fullscreen;
        setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void actionChip(LinearLayout parent, String label, int actionId) {
        Button chip = new Button(this);
        chip.setText(label);
        chip.setAllCaps(false);
        chip.setTextSize(14);
        chip.setMinWidth(dp(80));
        chip.setOnClickListener(view -> dispatch(actionId));
        parent.addView(chip, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        // Registering the chip lets the tick show its state.
        stateActions.put(actionId, chip);
    }

    private void dispatch(int actionId) {
        if (!ready()) {
            Toast.makeText(this, "Player is still loading", Toast.LENGTH_SHORT).show();
            return;
        }
        // The current button state is passed along with the id to the presenter's click handler.
        PlaybackPresenter.instance(this).onButtonClicked(actionId, player.getButtonState(actionId));
    }

    private void shareVideo() {
        // Nothing is shared when there is no current video or its id is empty.
        Video current = player.getVideo();
        if (current == null || TextUtils.isEmpty(current.videoId)) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The text is a watch link built from the video id and offered through the system chooser.
        share.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + current.videoId);
        startActivity(Intent.createChooser(share, "Share video"));
    }

    private void speedMenu() {
        if (!ready()) return;
        float[] speeds = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        int selected = -1;
        for (int i = 0; i < speeds.length; i++)
            if (Math.abs(player.getSpeed() - speeds[i]) < .01f) selected = i;
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Playback speed")
                .setSingleChoiceItems(new String[] {"0.5×", "0.75×", "Normal", "1.25×", "1.5×", "2×"},
                        selected, (dialog, which) -> { player.setSpeed(speeds[which]); dialog.dismiss(); })
                .setNegativeButton("Done", null)
                .create());
    }

    private void playbackMenu() {
        if (!ready()) {
            Toast.makeText(this, "Player is still loading", Toast.LENGTH_SHORT).show();
            return;
        }
        // Row order must match the case numbers in the switch below; inserting an entry shifts
        // every later case.
        String[] items = {
                "Video quality", "Captions", "Audio track", "Playback speed",
                "Floating player (PiP)", "Share video", "Video description",
                "Playback queue", "Playback mode", "Fit / fill video",
                "SponsorBlock • " + segmentStatus, "Search", "Comments", "Video actions",
                "Mute / unmute", "Previous video", "Next video", "Download for offline", "Downloads"
        };
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Playback options")
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0: formats(player.getVideoFormats(), items[which]); break;
                        case 1: formats(player.getSubtitleFormats(), items[which]); break;
                        case 2: formats(player.getAudioFormats(), items[which]); break;
                        case 3: speedMenu(); break;
                        case 4: enterPhonePip(); break;
                        case 5: shareVideo(); break;
                        case 6: dispatch(R.id.action_info); break;
                        case 7: dispatch(R.id.action_playback_queue); break;
                        case 8: modeMenu(); break;
                        case 9: resizeMenu(); break;
                        // The SponsorBlock row goes through the presenter's long-click handler for
                        // the content-block action.
                        case 10: PlaybackPresenter.instance(this).onButtonLongClicked(
                                R.id.action_content_block,
                                player.getButtonState(R.id.action_content_block)); break;
                        case 11: startActivity(new Intent(this, MobileSearchActivity.class)
                                .putExtra("over_player", true)); break;
                        case 12: dispatch(R.id.action_chat); break;
                        case 13: videoActions(); break;
                        // The mute flag lives only in this activity and starts false, toggling
                        // volume between 0 and 1.
                        case 14: muted = !muted; player.setVolume(muted ? 0 : 1); break;
                        case 15: player.skipToPrevious(); break;
                        case 16: player.skipToNext(); break;
                        case 17: MobileDownloads.download(this, player.getVideo()); break;
                        case 18: startActivity(new Intent(this, MobileDownloadsActivity.class)); break;
                    }
                }).setNegativeButton("Done", null).create());
    }

    private void enterPhonePip() {
        if (!ready()) return;
        // Stores picture-in-picture as the background mode before calling finish(), so the mode is
        // already set when the finish path runs.
        PlayerData.instance(this).setBackgroundMode(PlayerData.BACKGROUND_MODE_PIP);
        finish();
    }

    private void videoActions() {
        // ids are in the same order as the dialog labels, so the chosen row maps straight to its
        // action.
        int[] ids = {R.id.action_channel, R.id.action_subscribe, R.id.action_thumbs_up,
                R.id.action_thumbs_down, R.id.action_playlist_add};
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Video actions")
                .setItems(new String[] {"Open channel",
                        player.getButtonState(R.id.action_subscribe) == 1 ? "Unsubscribe" : "Subscribe",
                        "Like / unlike", "Dislike / undo", "Save to playlist"},
                        (dialog, which) -> dispatch(ids[which]))
                .setNegativeButton("Done", null).create());
    }

    private void modeMenu() {
        String[] modes = {"Pause after each video", "Stop after this video", "Play continuously",
                "Repeat this video", "Shuffle", "Playlist only", "Reverse playlist"};
        // The stored mode is used directly as the checked row, so the labels must stay in the
        // numeric order of the modes.
        int current = PlayerData.instance(this).getPlaybackMode();
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Playback mode")
                .setSingleChoiceItems(modes, current, (dialog, index) -> {
                    // The chosen index is saved and also pushed to the player as the repeat button
                    // state.
                    PlayerData.instance(this).setPlaybackMode(index);
                    player.setButtonState(R.id.action_repeat, index); dialog.dismiss();
                }).setNegativeButton("Done", null).create());
    }

    private void resizeMenu() {
        if (!ready()) {
            Toast.makeText(this, "Video is still loading", Toast.LENGTH_SHORT).show();
            return;
        }
        int stored = PlayerData.instance(this).getResizeMode();
        // Maps the stored mode to list rows: zoom is Fill, fill is Stretch, and any other value
        // shows as Fit. Choosing a row maps back to fit, zoom or fill.
        int current = stored == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 1
                : stored == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 2 : 0;
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Video size")
                .setSingleChoiceItems(new String[]{
                        "Fit to screen • entire video",
                        "Fill screen • crop edges",
                        "Stretch • change proportions"}, current, (dialog, index) -> {
                    // Checks readiness again because the engine may be gone by the time a row is
                    // chosen; the choice is applied and saved.
                    if (ready()) {
                        int mode = index == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                                : index == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                        : AspectRatioFrameLayout.RESIZE_MODE_FILL;
                        player.setResizeMode(mode);
                        PlayerData.instance(this).setResizeMode(mode);
                    }
                    dialog.dismiss();
                }).setNegativeButton("Done", null).create());
    }

    /**
     * Shows the dialog at the bottom of the screen, replacing any open one; long lists are
     * limited to half the screen height.
     */
    private void showPhoneDialog(AlertDialog dialog) {
        // Replaces any open dialog and cancels the auto-hide while a dialog is up; dismissing
        // restarts it.
        if (isFinishing() || isDestroyed()) return;
        if (activePhoneDialog != null) activePhoneDialog.dismiss();
        activePhoneDialog = dialog;
        handler.removeCallbacks(hideTouchControls);
        dialog.setOnDismissListener(finished -> {
            // The identity check stops a replaced dialog's dismiss callback from clearing the
            // newer dialog.
            if (activePhoneDialog == dialog) activePhoneDialog = null;
            scheduleControlsHide();
        });
        dialog.show();
        Window window = dialog.getWindow();
        // Once shown, the dialog is moved to the bottom, made full width and given a white
        // background.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(
                    new android.graphics.drawable.ColorDrawable(0xffffffff));
        }
        android.widget.ListView list = dialog.getListView();
        // Lists with more than six rows are capped at half the screen height, e.g. 1200 px on a
        // 2400 px tall screen.
        if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 6) {
            list.getLayoutParams().height =
                    getResources().getDisplayMetrics().heightPixels / 2;
            list.requestLayout();
        }
    }

    private void formats(List<FormatItem> available, String heading) {
        // Null or empty input, and input holding only nulls, show the same message instead of an
        // empty dialog.
        if (available == null || available.isEmpty()) {
            Toast.makeText(this, "No tracks available yet", Toast.LENGTH_SHORT).show();
            return;
        }
        List<FormatItem> choices = new ArrayList<>();
        // choices and labels share indexes, so the chosen row maps straight to its item.
        for (FormatItem item : available) if (item != null) choices.add(item);
        if (choices.isEmpty()) {
            Toast.makeText(this, "No tracks available yet", Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence[] labels = new CharSequence[choices.size()];
        int selected = -1;
        for (int i = 0; i < choices.size(); i++) {
            FormatItem item = choices.get(i);
            CharSequence label = item.getTitle();
            // Fallback labels, in order: defaults read Off for captions or Automatic otherwise, then
            // height for video (720 becomes 720p), then language, then a 1-based track number.
            if (TextUtils.isEmpty(label)) {
                if (item.isDefault())
                    label = item.getType() == FormatItem.TYPE_SUBTITLE ? "Off" : "Automatic";
                else if (item.getType() == FormatItem.TYPE_VIDEO && item.getHeight() > 0)
                    label = item.getHeight() + "p";
                else if (!TextUtils.isEmpty(item.getLanguage())) label = item.getLanguage();
                else label = "Track " + (i + 1);
            }
            labels[i] = label;
            // The last item marked selected becomes the checked row; none checked gives -1.
            if (item.isSelected()) selected = i;
        }
        showPhoneDialog(new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(heading)
                .setSingleChoiceItems(labels, selected, (dialog, index) -> {
                    player.setFormat(choices.get(index)); dialog.dismiss();
                }).setNegativeButton("Done", null).create());
    }

    /**
     * Builds a 48 dp icon button with default LinearLayout params, used when a parent adds it
     * without its own params.
     */
    private ImageButton button(int image, String description, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(image);
        button.setColorFilter(0xffffffff);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Every tap also restarts the four-second auto-hide.
        button.setOnClickListener(view -> { listener.onClick(view); scheduleControlsHide(); });
        return button;
    }

    private void scheduleControlsHide() {
        // Removing first keeps a single pending hide, so each call pushes it back to four seconds
        // from now.
        handler.removeCallbacks(hideTouchControls);
        handler.postDelayed(hideTouchControls, 4000);
    }

    private void setControlsVisible(boolean visible) {
        // Shorts never show the regular overlay, whatever is asked.
        if (shortsMode) {
            touchControls.setVisibility(View.GONE);
            topActions.setVisibility(View.GONE);
            return;
        }
        // In mini mode or picture-in-picture the request is ignored.
        if (touchControls == null || miniMode) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) return;
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // Hiding is refused while seeking, before the engine is ready, while paused, or when touch
        // exploration is on, so the controls stay reachable in those cases.
        if (!visible && (seeking || !ready() || !player.getPlayWhenReady()
                || manager.isTouchExplorationEnabled())) return;
        int value = visible ? View.VISIBLE : View.GONE;
        touchControls.setVisibility(value);
        closeButton.setVisibility(value);
        topActions.setVisibility(value);
        // Showing also starts the timer that will hide them again.
        if (visible) scheduleControlsHide();
    }

    private TextView text(CharSequence value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        // Size is in scaled pixels, the unit setTextSize(float) uses.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Relayouts host, overlays and system bars for the current mode: mini bar, Shorts, landscape,
     * picture-in-picture or portrait page.
     */
    private void resize() {
        if (host != null) {
            // Posted to host so captions adapt to the size after the pending layout pass.
            host.post(() -> {
                if (player != null && !isFinishing())
                    player.adaptCaptions(host.getWidth(), host.getHeight(),
                            miniMode
                                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            && isInPictureInPictureMode()),
                            touchControls != null
                                    && touchControls.getVisibility() == View.VISIBLE
                                    && !miniMode);
            });
        }
        positionSegmentPrompt();
        boolean pictureInPicture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInPictureInPictureMode();
        // A live skip prompt is hidden in picture-in-picture and shown again outside it.
        if (segmentSkip != null && segmentSkipAction != null)
            segmentSkip.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
        // In mini mode, picture-in-picture makes host fill the window and hides the bar's other
        // parts; otherwise host is the 64 dp preview.
        if (miniMode) {
            miniFeed.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniInfo.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniPause.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniClose.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniPrevious.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniNext.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
            miniBar.getLayoutParams().height = pictureInPicture ? MATCH_PARENT : dp(64);
            host.getLayoutParams().width = pictureInPicture ? MATCH_PARENT : miniPreviewWidth();
            host.getLayoutParams().height = pictureInPicture ? MATCH_PARENT : dp(64);
            host.requestLayout(); details.setVisibility(View.GONE);
            // Mini mode always keeps the system bars visible and skips the landscape handling
            // below.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Shorts, landscape and picture-in-picture fill the window; portrait uses a 16:9 height
        // from the screen width, e.g. 1080 px gives 607 px.
        host.getLayoutParams().height = shortsMode || landscape || pictureInPicture
                ? MATCH_PARENT : getResources().getDisplayMetrics().widthPixels * 9 / 16;
        host.requestLayout();
        details.setVisibility(shortsMode || landscape || pictureInPicture
                ? View.GONE : View.VISIBLE);
        if (pictureInPicture) {
            touchControls.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            topActions.setVisibility(View.GONE);
            buffering.setVisibility(View.GONE);
        }
        // Landscape hides status and navigation bars in sticky immersive mode; any other
        // orientation shows them.
        getWindow().getDecorView().setSystemUiVisibility(landscape ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation reaches this method, so layout is redone here.
        resize();
    }

    @Override public void onPictureInPictureModeChanged(boolean active) {
        super.onPictureInPictureModeChanged(active);
        if (host != null) {
            // Relayouts for either direction of the picture-in-picture switch.
            resize();
            // Show the controls again after leaving picture-in-picture.
            if (!active) setControlsVisible(true);
        }
    }

    @Override protected PictureInPictureParams createPipParams() {
        // The window uses a fixed 16:9 ratio.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        android.graphics.Rect bounds = new android.graphics.Rect();
        // The host's on-screen bounds, when it is visible, serve as the source rectangle hint for
        // the transition.
        if (host != null && host.getGlobalVisibleRect(bounds)) builder.setSourceRectHint(bounds);
        return builder.build();
    }

    /**
     * Rebuilds the Up next list from the fragment's suggestion rows, skipping work when nothing
     * visible has changed.
     */
    private void renderUpNext(Video current) {
        String currentId = current == null ? null : current.videoId;
        // A new video resets the row limit and the fingerprint and scrolls details back to the
        // top.
        if (!Objects.equals(suggestionsVideo, currentId)) {
            suggestionsVideo = currentId;
            suggestionLimit = 12;
            suggestionsSignature = "";
            details.scrollTo(0, 0);
        }

        // Collect unique suggestions from up to eight loaded rows, at most 120 of them.
        LinkedHashMap<String, Video> unique = new LinkedHashMap<>();
        for (int index = 0; index < 8 && unique.size() < 120; index++) {
            VideoGroup group = player.getSuggestionsByIndex(index);
            // The first missing row ends the scan; a row without videos is skipped; items with
            // empty ids or the current video's id are dropped.
            if (group == null) break;
            if (group.getVideos() == null) continue;
            for (Video item : group.getVideos())
                if (item != null && !TextUtils.isEmpty(item.videoId)
                        && !Objects.equals(currentId, item.videoId)) {
                    unique.putIfAbsent(item.videoId, item);
                    if (unique.size() >= 120) break;
                }
        }
        // Skip rebuilding the list when the visible content has not changed.
        StringBuilder signature = new StringBuilder(String.valueOf(currentId)).append(':').append(suggestionLimit);
        int visible = 0;
        for (Video item : unique.values()) {
            if (visible++ >= suggestionLimit) break;
            signature.append('|').append(item.videoId).append(item.getTitle())
                    .append(item.getSecondTitle()).append(item.badge).append(item.getCardImageUrl());
        }
        signature.append(':').append(unique.size());
        if (signature.toString().equals(suggestionsSignature)) return;
        suggestionsSignature = signature.toString();
        suggestions.removeAllViews();
        // With no suggestions a placeholder replaces the list and no Show more button is added.
        if (unique.isEmpty()) {
            TextView empty = text("Recommendations will appear here when available.", 14, 0xff71717a);
            empty.setPadding(0, dp(12), 0, dp(20));
            suggestions.addView(empty);
            return;
        }

        visible = 0;
        Video continuationAnchor = null;
        for (Video item : unique.values()) {
            if (visible++ >= suggestionLimit) break;
            // Ends as the last row shown and is used as the continuation anchor.
            continuationAnchor = item;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.setMinimumHeight(dp(88));
            FrameLayout thumb = new FrameLayout(this);
            // The thumbnail is a third of the screen width, at most 144 dp, with 16:9 height.
            int thumbWidth = Math.min(dp(144), getResources().getDisplayMetrics().widthPixels / 3);
            row.addView(thumb, new LinearLayout.LayoutParams(thumbWidth, thumbWidth * 9 / 16));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            Glide.with(this).load(item.getCardImageUrl()).centerCrop().into(image);
            if (!TextUtils.isEmpty(item.badge)) {
                TextView badge = text(item.badge, 11, 0xffffffff);
                badge.setBackgroundColor(0xcc000000);
                badge.setPadding(dp(4), 0, dp(4), 0);
                FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
                        WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
                position.setMargins(dp(4), dp(4), dp(4), dp(4));
                thumb.addView(badge, position);
            }
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(10), 0, dp(4), 0);
            TextView itemTitle = text(item.getTitle(), 14, 0xff18181b);
            itemTitle.setMaxLines(2);
            itemTitle.setEllipsize(TextUtils.TruncateAt.END);
            itemTitle.setTypeface(null, Typeface.BOLD);
            info.addView(itemTitle);
            TextView meta = text(item.getSecondTitle(), 12, 0xff71717a);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(meta);
            row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.setContentDescription("Play " + item.getTitle());
            row.setOnClickListener(view -> {
                if (!ready()) return;
                // Clearing the fingerprint forces a rebuild for the new video even if its list
                // fingerprint happened to match.
                suggestionsSignature = "";
                PlaybackPresenter.instance(this).openVideo(item);
            });
            ImageButton options = new ImageButton(this);
            options.setImageResource(android.R.drawable.ic_menu_more);
            options.setColorFilter(0xff18181b);
            options.setBackgroundColor(Color.TRANSPARENT);
            options.setContentDescription("Options for " + item.getTitle());
            row.addView(options, new LinearLayout.LayoutParams(dp(48), dp(48)));
            options.setOnClickListener(view -> new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(item.getTitle())
                    .setItems(new String[]{"Play now", "Download for offline"}, (dialog, which) -> {
                        // Play now still checks readiness; the download choice does not.
                        if (which == 0) { if (ready()) PlaybackPresenter.instance(this).openVideo(item); }
                        else MobileDownloads.download(this, item);
                    }).setNegativeButton("Cancel", null).show());
            suggestions.addView(row);
        }
        Button more = new Button(this);
        more.setText("Show more");
        more.setAllCaps(false);
        more.setTextColor(0xffdd0035);
        suggestions.addView(more);
        // Final copy of the anchor for the click lambda.
        Video anchor = continuationAnchor;
        more.setOnClickListener(view -> {
            // Raises the limit by 12 up to 120, asks the presenter for more after the last shown
            // item, and rebuilds immediately.
            suggestionLimit = Math.min(120, suggestionLimit + 12);
            // Let the presenter load more suggestions after the last shown item.
            if (anchor != null) PlaybackPresenter.instance(this).onScrollEnd(anchor);
            suggestionsSignature = "";
            renderUpNext(player.getVideo());
        });
        // At 120 rows the button stays but is disabled with a final label.
        if (suggestionLimit >= 120) {
            more.setEnabled(false);
            more.setText("Showing 120 recommendations");
        }
    }
    private String clock(long milliseconds) {
        // Fractional seconds are dropped; e.g. 3 725 000 ms gives 1:02:05 and 125 000 ms gives
        // 2:05.
        long seconds = milliseconds / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override public void onResume() {
        super.onResume();
        if (host != null) resize();
        // Removing before posting keeps a single tick loop running.
        handler.removeCallbacks(tick);
        handler.post(tick);
        scheduleControlsHide();
    }

    @Override public void onStart() {
        super.onStart();
        // Starts the playback service every time the activity becomes visible.
        MobilePlaybackService.start(this);
    }

    /** Stops the playback service before finishing. */
    @Override public void finishReally() {
        MobilePlaybackService.stop(this);
        if (player != null) player.blockEngine(false);
        super.finishReally();
    }

    @Override public void onBackPressed() {
        // Back checks in order: open dialog, Shorts, picture-in-picture, mini mode, fullscreen,
        // and otherwise minimizes.
        if (activePhoneDialog != null && activePhoneDialog.isShowing()) {
            activePhoneDialog.dismiss();
        } else if (shortsMode) {
            finishReally();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            super.onBackPressed();
        } else if (miniMode) {
            finishReally();
        } else if (manualFullscreen
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manualFullscreen = false;
            // Leaving fullscreen locks portrait and arms the upright listener, which releases the
            // lock once the device is held upright.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            upright.enable();
            resize();
            setControlsVisible(true);
        } else {
            minimizePlayer();
        }
    }

    @Override public void onPause() {
        // Stops polling and the auto-hide while not in the foreground; onResume restarts both.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(hideTouchControls);
        super.onPause();
    }

    @Override public void onDestroy() {
        // The bumped generation makes any Shorts result still in flight ignore itself; shutdownNow
        // also interrupts the worker.
        shortsGeneration++;
        shortsLoader.shutdownNow();
        if (activePhoneDialog != null) {
            // The listener is removed first so dismissing cannot schedule a hide on a dying
            // activity.
            activePhoneDialog.setOnDismissListener(null);
            activePhoneDialog.dismiss();
            activePhoneDialog = null;
        }
        handler.removeCallbacksAndMessages(null);
        upright.disable();
        // The service is stopped only on a real destroy, not a configuration change.
        if (!isChangingConfigurations()) MobilePlaybackService.stop(this);
        super.onDestroy();
    }
}
