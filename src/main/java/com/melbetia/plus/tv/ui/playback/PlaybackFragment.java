/*
 * Plays one video at a time in an ExoPlayer engine it owns, merging the chosen video stream, audio
 * stream and caption track into one source, and serves the PlaybackPresenter as its PlaybackView.
 * The presenter passes a video to setVideo and then its formats to openMedia, which picks streams
 * from the saved preferences and prepares the engine; setFormat later swaps one track without
 * losing the place. Position, play state, speed and volume are kept in fields, so an engine
 * released in onStop or onDestroyView is rebuilt in onStart at the same point. The controls
 * overlay is a plain text bar with the title, toggled by taps.
 */
package com.melbetia.plus.tv.ui.playback;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.liskovsoft.mediaserviceinterfaces.data.MediaFormat;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.liskovsoft.mediaserviceinterfaces.data.MediaSubtitle;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;
import com.melbetia.plus.common.app.presenters.PlaybackPresenter;
import com.melbetia.plus.common.app.views.PlaybackView;
import com.melbetia.plus.common.exoplayer.selector.ExoFormatItem;
import com.melbetia.plus.common.exoplayer.selector.FormatItem;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player: an ExoPlayer engine playing a video's chosen video stream, audio stream and
 * captions together. The engine is kept while the screen is away when the background mode keeps
 * playback going, until blockEngine(false).
 */
public class PlaybackFragment extends Fragment implements PlaybackView {
    /**
     * Null whenever the engine is released; every method that touches it checks for null first,
     * and isEngineInitialized reports exactly this.
     */
    private ExoPlayer player;
    private AspectRatioFrameLayout frame;
    private SurfaceView surface;
    private SubtitleView subtitles;
    private TextView overlay;
    private Video video;
    private MediaItemFormatInfo formatInfo;
    /**
     * The streams now playing; formats and getSubtitleFormats mark an entry as selected by
     * comparing identity with these, so they must be the objects taken from formatInfo.
     */
    private MediaFormat videoStream, audioStream;
    private MediaSubtitle subtitle;
    /**
     * Saved by releasePlayer and replayed by initPlayer, so a rebuilt engine starts where the old
     * one stopped with the same play/pause state; getPositionMs also returns it while no engine
     * exists.
     */
    private long resumePositionMs;
    /**
     * True keeps the engine alive through onStop so playback can go on while the screen is away;
     * onDestroyView releases it regardless.
     */
    private boolean resumePlay = true, engineBlocked;
    /**
     * Kept here as well as on the engine because a new engine takes its speed and volume from
     * these fields.
     */
    private float speed = 1f, volume = 1f;
    /**
     * Buttons never set read back as 0 through getButtonState.
     */
    private final Map<Integer, Integer> buttonStates = new HashMap<>();
    /**
     * Rows of suggestions, merged by group id in updateSuggestions and read by position.
     */
    private final List<VideoGroup> suggestions = new ArrayList<>();
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onCues(@NonNull CueGroup cues) {
            subtitles.setCues(cues.cues);
        }

        // The ratio includes the pixel aspect, so anamorphic video shows at its display shape:
        // 1440x1080 with a pixel ratio of 4/3 gives 1440 * 1.333 / 1080 = 1.78. A zero height is
        // skipped rather than divided by.
        @Override public void onVideoSizeChanged(@NonNull VideoSize size) {
            if (size.height > 0) frame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
        }

        // The engine's own end of stream is the only place the presenter learns a video finished,
        // e.g. to start the next one.
        @Override public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) presenter().onVideoEnded();
        }
    };

    private PlaybackPresenter presenter() {
        return PlaybackPresenter.instance(requireActivity());
    }

    /**
     * The view tree is built in code: the aspect-ratio frame holding the surface is centred, the
     * caption view lies over the whole screen, and the overlay sits on top at the top edge, hidden
     * until a video arrives.
     */
    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        frame = new AspectRatioFrameLayout(requireContext());
        frame.setResizeMode(PlayerData.instance(requireContext()).getResizeMode());
        surface = new SurfaceView(requireContext());
        frame.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        subtitles = new SubtitleView(requireContext());
        subtitles.setId(R.id.leanback_subtitles);
        root.addView(subtitles, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay = new TextView(requireContext());
        overlay.setTextColor(Color.WHITE);
        // ARGB with alpha 0x99, a part-transparent black behind the title text.
        overlay.setBackgroundColor(0x99000000);
        overlay.setPadding(24, 16, 24, 16);
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        // Returning true consumes every touch so the whole gesture reaches onDispatchTouchEvent.
        root.setOnTouchListener((view, event) -> {
            onDispatchTouchEvent(event);
            return true;
        });
        return root;
    }

    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any background mode other than none blocks release on stop; blockEngine can change this
        // later.
        engineBlocked = PlayerData.instance(requireContext()).getBackgroundMode() != PlayerData.BACKGROUND_MODE_NONE;
        initPlayer();
        presenter().setView(this);
        presenter().onViewInitialized();
    }

    @Override public void onStart() {
        super.onStart();
        // Only rebuilds an engine that onStop released; onViewCreated already made the first one.
        if (player == null) initPlayer();
    }

    @Override public void onStop() {
        // Runs before super.onStop so the position is saved while the engine still exists.
        maybeReleasePlayer();
        super.onStop();
    }

    @Override public void onDestroyView() {
        releasePlayer();
        // Another fragment may already have taken the presenter, so it is detached only if it
        // still points here.
        if (presenter().getView() == this) presenter().onViewDestroyed();
        super.onDestroyView();
    }

    /** Touches on the player toggle the controls overlay. */
    public void onDispatchTouchEvent(MotionEvent event) {
        // Only the finger lifting counts, so one tap toggles once instead of on every move event.
        if (event.getAction() != MotionEvent.ACTION_UP) return;
        if (overlay.getVisibility() == View.VISIBLE) hideControlsOverlay(true);
        else showControlsOverlay(true);
    }

    public void showControlsOverlay(boolean runAnimation) {
        overlay.setVisibility(View.VISIBLE);
    }

    public void hideControlsOverlay(boolean runAnimation) {
        overlay.setVisibility(View.GONE);
    }

    /** Keeps the engine while the screen is away (true), or lets it go then (false). */
    public void blockEngine(boolean block) {
        engineBlocked = block;
    }

    /** Called when the screen goes away. */
    public void maybeReleasePlayer() {
        // Releases unless blockEngine(true) or a background mode set in onViewCreated asked to
        // keep playing.
        if (!engineBlocked) releasePlayer();
    }

    private void initPlayer() {
        player = new ExoPlayer.Builder(requireContext()).build();
        player.setVideoSurfaceView(surface);
        player.addListener(listener);
        player.setPlaybackSpeed(speed);
        player.setVolume(volume);
        // A video opened before the engine was rebuilt is prepared again at the saved position;
        // after setVideo formatInfo is null, so nothing old is replayed.
        if (formatInfo != null) prepare(resumePositionMs, resumePlay);
    }

    private void releasePlayer() {
        if (player == null) return;
        // Captured before release because the engine cannot be asked once released.
        resumePositionMs = player.getCurrentPosition();
        resumePlay = player.getPlayWhenReady();
        player.release();
        player = null;
    }

    public boolean isEngineInitialized() {
        return player != null;
    }

    private void prepare(long positionMs, boolean play) {
        DataSource.Factory data = new DefaultDataSource.Factory(requireContext());
        ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(data);
        List<MediaSource> sources = new ArrayList<>();
        if (videoStream != null) sources.add(progressive.createMediaSource(MediaItem.fromUri(videoStream.getUrl())));
        if (audioStream != null) sources.add(progressive.createMediaSource(MediaItem.fromUri(audioStream.getUrl())));
        // The caption URL gets a query parameter asking for WebVTT, and the track is declared as
        // WebVTT with the default flag so the engine shows it without a separate selection; its
        // duration is left unset.
        if (subtitle != null) {
            sources.add(new SingleSampleMediaSource.Factory(data).createMediaSource(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.getBaseUrl() + "&fmt=vtt"))
                            .setMimeType(MimeTypes.TEXT_VTT).setLanguage(subtitle.getLanguageCode())
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(), C.TIME_UNSET));
        }
        // With no stream chosen the engine is left as it was and not prepared.
        if (sources.isEmpty()) return;
        // A single stream is played directly; otherwise MergingMediaSource plays all of them in
        // step, one video, one audio and one caption track.
        player.setMediaSource(sources.size() == 1 ? sources.get(0) : new MergingMediaSource(sources.toArray(new MediaSource[0])), positionMs);
        player.prepare();
        player.setPlayWhenReady(play);
    }

    @Override public void setVideo(Video video) {
        this.video = video;
        formatInfo = null;
        // Stopped first: clearing a playing engine would report the old video as ended.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        overlay.setText(video.getTitle());
        showControlsOverlay(true);
    }

    @Override public Video getVideo() {
        return video;
    }

    /** Plays the video stream nearest the preferred quality from below, with the preferred audio language. */
    @Override public void openMedia(MediaItemFormatInfo info) {
        formatInfo = info;
        videoStream = audioStream = null;
        subtitle = null;
        PlayerData data = PlayerData.instance(requireContext());
        for (MediaFormat format : info.getAdaptiveFormats()) {
            // Every format whose type is not "video" is treated as audio. The first audio format
            // is a fallback, and each later one whose language equals the preferred language
            // replaces it, so the last match wins.
            if ("video".equals(format.getType())) {
                if (videoStream == null || closer(format, videoStream, data.getVideoHeight())) videoStream = format;
            } else if (audioStream == null || format.getLanguage() != null && format.getLanguage().equals(data.getAudioLanguage())) {
                audioStream = format;
            }
        }
        // A new video always starts from zero and plays; with no engine, initPlayer prepares it
        // later from the saved position.
        if (player != null) prepare(0, true);
    }

    /** Below or at the preferred height the highest wins, above it the lowest. */
    private static boolean closer(MediaFormat format, MediaFormat than, int preferredHeight) {
        boolean fits = format.getHeight() <= preferredHeight;
        // A format on the fitting side of the preference beats one on the other side. With a 720
        // preference and heights 360, 1080, 720 in that order: 1080 loses to 360, then 720 beats
        // 360, giving 720; with a 480 preference and only 720 and 1080, the lower 720 wins.
        if (fits != than.getHeight() <= preferredHeight) return fits;
        return fits ? format.getHeight() > than.getHeight() : format.getHeight() < than.getHeight();
    }

    private List<FormatItem> formats(String type) {
        List<FormatItem> items = new ArrayList<>();
        if (formatInfo == null) return items;
        for (MediaFormat format : formatInfo.getAdaptiveFormats()) {
            if (!type.equals(format.getType())) continue;
            // The id is the itag, which setFormat uses to find the stream again.
            items.add(new ExoFormatItem(format.getItag(), "video".equals(type) ? FormatItem.TYPE_VIDEO : FormatItem.TYPE_AUDIO,
                    format.getHeight(), format.getLanguage(), null, false, format == videoStream || format == audioStream));
        }
        return items;
    }

    public List<FormatItem> getVideoFormats() {
        return formats("video");
    }

    public List<FormatItem> getAudioFormats() {
        return formats("audio");
    }

    /** "Off" first, then every caption track. */
    public List<FormatItem> getSubtitleFormats() {
        List<FormatItem> items = new ArrayList<>();
        if (formatInfo == null) return items;
        // The "off" entry has id -1 and is selected when no caption is on; setFormat treats any
        // negative id as off.
        items.add(new ExoFormatItem(-1, FormatItem.TYPE_SUBTITLE, 0, null, null, true, subtitle == null));
        List<MediaSubtitle> tracks = formatInfo.getSubtitles();
        for (int i = 0; i < tracks.size(); i++) {
            MediaSubtitle track = tracks.get(i);
            items.add(new ExoFormatItem(i, FormatItem.TYPE_SUBTITLE, 0, track.getLanguageCode(),
                    track.getLanguageCode() + ("asr".equals(track.getType()) ? " (auto-generated)" : ""), false, track == subtitle));
        }
        return items;
    }

    /** Switches to the chosen track where the video is now; a chosen quality or language is kept as preferred. */
    public void setFormat(FormatItem item) {
        if (formatInfo == null) return;
        if (item.getType() == FormatItem.TYPE_SUBTITLE) {
            subtitle = item.getId() < 0 ? null : formatInfo.getSubtitles().get(item.getId());
        } else {
            for (MediaFormat format : formatInfo.getAdaptiveFormats()) {
                // The loop does not stop at the first match, so if two formats share an itag the
                // last one is used.
                if (format.getItag() != item.getId()) continue;
                if (item.getType() == FormatItem.TYPE_VIDEO) {
                    videoStream = format;
                    // The chosen video quality and audio language are stored as preferences, so
                    // openMedia picks them for later videos.
                    PlayerData.instance(requireContext()).setFormat(item);
                } else {
                    audioStream = format;
                    PlayerData.instance(requireContext()).setAudioLanguage(format.getLanguage());
                }
            }
        }
        // Re-preparing at the current position and play state swaps the track while the video
        // carries on from the same point.
        if (player != null) prepare(player.getCurrentPosition(), player.getPlayWhenReady());
    }

    @Override public long getPositionMs() {
        return player == null ? resumePositionMs : player.getCurrentPosition();
    }

    @Override public long getDurationMs() {
        // The engine reports an unknown duration as a negative constant; it is clamped to 0.
        return player == null ? 0 : Math.max(0, player.getDuration());
    }

    @Override public void setPositionMs(long positionMs) {
        if (player != null) player.seekTo(positionMs);
    }

    public boolean isLoading() {
        return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /** Playing an ended video starts it again. */
    @Override public void setPlayWhenReady(boolean play) {
        if (player == null) return;
        // An ended engine would otherwise stay at the end, so play restarts it from zero.
        if (play && player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        player.setPlayWhenReady(play);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (player != null) player.setPlaybackSpeed(speed);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) player.setVolume(volume);
    }

    /** 0 fit, 3 stretch, 4 fill. */
    public void setResizeMode(int mode) {
        frame.setResizeMode(mode);
    }

    public int getButtonState(int buttonId) {
        Integer state = buttonStates.get(buttonId);
        return state == null ? 0 : state;
    }

    @Override public void setButtonState(int buttonId, int state) {
        buttonStates.put(buttonId, state);
    }

    public void skipToNext() {
        presenter().onNext();
    }

    public void skipToPrevious() {
        presenter().onPrevious();
    }

    @Override public void updateSuggestions(VideoGroup group) {
        for (VideoGroup row : suggestions) {
            // A row with the same id gets only the videos it does not already contain, then the
            // method stops; a group with a new id is added as a new row at the end.
            if (row.getId() != group.getId()) continue;
            for (Video item : group.getVideos()) if (!row.getVideos().contains(item)) row.getVideos().add(item);
            return;
        }
        suggestions.add(group);
    }

    @Override public void clearSuggestions() {
        suggestions.clear();
    }

    @Override public VideoGroup getSuggestionsByIndex(int index) {
        // An index past the last row gives null.
        return index < suggestions.size() ? suggestions.get(index) : null;
    }

    /** The TV overlay has no seek bar; phone hosts draw the segments themselves. */
    @Override public void setSeekBarSegments(List<SeekBarSegment> segments) {
    }

    @Override public void finishReally() {
        // Goes around PlaybackActivity.finish, so the screen closes even in picture-in-picture
        // mode; under any other host nothing happens.
        if (getActivity() instanceof PlaybackActivity) ((PlaybackActivity) getActivity()).finishReally();
    }
}
