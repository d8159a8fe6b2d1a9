package com.melbetia.plus.common.app.presenters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.liskovsoft.mediaserviceinterfaces.MediaItemService;
import com.liskovsoft.mediaserviceinterfaces.data.SponsorSegment;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.R;
import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.playback.ui.SeekBarSegment;
import com.melbetia.plus.common.app.models.playback.ui.SegmentPromptHost;
import com.melbetia.plus.common.app.presenters.dialogs.AppDialogPresenter;
import com.melbetia.plus.common.app.views.PlaybackView;
import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.common.prefs.SponsorBlockData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import io.reactivex.Observable;

/**
 * Opens videos in the player and keeps the play queue: the videos opened in order, with the
 * current one at index. Next goes on through the queue, then to the first suggestion not
 * queued; what follows the end of a video depends on the playback mode. Also runs the video
 * actions and SponsorBlock.
 */
public final class PlaybackPresenter extends BasePresenter<PlaybackView> {
    private static final String[] SEGMENT_ACTIONS = {"show only", "skip", "ask"};
    private final List<Video> queue = new ArrayList<>();
    private int index = -1;
    private Video pending;
    private String description;
    private final List<SponsorSegment> segments = new ArrayList<>();
    private final Set<SponsorSegment> handled = new HashSet<>();
    private boolean segmentsShown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable segmentCheck = this::checkSegments;

    public static PlaybackPresenter instance(Context context) {
        return instance(context, PlaybackPresenter.class);
    }

    private static MediaItemService media() {
        return YouTubeServiceManager.instance().getMediaItemService();
    }

    /** Plays video: a queued video is moved to, another is queued after the current one. */
    public void openVideo(Video video) {
        if (video == null || TextUtils.isEmpty(video.videoId)) return;
        int at = queue.indexOf(video);
        if (at >= 0) index = at;
        else queue.add(++index, video);
        PlaybackView view = getView();
        if (view != null) open(view, video);
        else pending = video;
        ViewManager.instance(getContext()).startView(PlaybackView.class);
    }

    @Override public void onViewInitialized() {
        PlaybackView view = getView();
        if (view != null && pending != null) open(view, pending);
    }

    @Override public void onViewDestroyed() {
        handler.removeCallbacks(segmentCheck);
        super.onViewDestroyed();
    }

    private void open(PlaybackView view, Video video) {
        pending = null;
        description = null;
        cancelLoads();
        forgetPages();
        view.setVideo(video);
        view.clearSuggestions();
        view.setButtonState(R.id.action_thumbs_up, 0);
        view.setButtonState(R.id.action_thumbs_down, 0);
        view.setButtonState(R.id.action_subscribe, 0);
        view.setButtonState(R.id.action_repeat, PlayerData.instance(getContext()).getPlaybackMode());
        load(media().getFormatInfoObserve(video.videoId), info -> {
            if (getView() != null) getView().openMedia(info);
        }, this::failed);
        load(media().getMetadataObserve(video.videoId), metadata -> {
            description = metadata.getDescription();
            if (getView() == null) return;
            getView().setButtonState(R.id.action_thumbs_up, metadata.isLiked() ? 1 : 0);
            getView().setButtonState(R.id.action_thumbs_down, metadata.isDisliked() ? 1 : 0);
            getView().setButtonState(R.id.action_subscribe, metadata.isSubscribed() ? 1 : 0);
            onPage(metadata.getSuggestions(), VideoGroup.ACTION_APPEND);
        }, this::failed);
        loadSegments(view, video);
    }

    @Override protected void deliver(VideoGroup group) {
        if (getView() != null) getView().updateSuggestions(group);
    }

    /** The next queued video, else the first suggestion not queued yet. */
    public void onNext() {
        PlaybackView view = getView();
        if (index + 1 < queue.size()) openVideo(queue.get(index + 1));
        else if (view != null) openVideo(firstSuggestion(view));
    }

    /** The previous queued video, else the start of this one. */
    public void onPrevious() {
        if (index > 0) openVideo(queue.get(index - 1));
        else if (getView() != null) getView().setPositionMs(0);
    }

    /** The end of a video, by playback mode. */
    public void onVideoEnded() {
        PlaybackView view = getView();
        if (view == null) return;
        switch (PlayerData.instance(getContext()).getPlaybackMode()) {
            case 0: // pause after each video
                view.setPlayWhenReady(false);
                break;
            case 1: // stop after this video
                view.finishReally();
                break;
            case 3: // repeat this video
                view.setPositionMs(0);
                view.setPlayWhenReady(true);
                break;
            case 4: // shuffle queue and suggestions
                List<Video> choices = new ArrayList<>(queue);
                for (int row = 0; view.getSuggestionsByIndex(row) != null; row++) choices.addAll(view.getSuggestionsByIndex(row).getVideos());
                choices.removeAll(Collections.singleton(view.getVideo()));
                if (choices.isEmpty()) view.setPlayWhenReady(false);
                else openVideo(choices.get(new Random().nextInt(choices.size())));
                break;
            case 5: // playlist only
                if (index + 1 < queue.size()) openVideo(queue.get(index + 1));
                else view.setPlayWhenReady(false);
                break;
            case 6: // reverse playlist
                if (index > 0) openVideo(queue.get(index - 1));
                else view.setPlayWhenReady(false);
                break;
            default: // play continuously
                onNext();
        }
    }

    private Video firstSuggestion(PlaybackView view) {
        for (int row = 0; view.getSuggestionsByIndex(row) != null; row++) {
            for (Video video : view.getSuggestionsByIndex(row).getVideos()) if (!queue.contains(video)) return video;
        }
        return null;
    }

    /** A state of 1 means on: liked, disliked or subscribed. */
    public void onButtonClicked(int buttonId, int buttonState) {
        PlaybackView view = getView();
        Video video = view == null ? null : view.getVideo();
        if (video == null) return;
        boolean on = buttonState != 1;
        if (buttonId == R.id.action_thumbs_up) {
            media().setLike(video.videoId, on);
            view.setButtonState(R.id.action_thumbs_up, on ? 1 : 0);
            if (on) view.setButtonState(R.id.action_thumbs_down, 0);
        } else if (buttonId == R.id.action_thumbs_down) {
            media().setDislike(video.videoId, on);
            view.setButtonState(R.id.action_thumbs_down, on ? 1 : 0);
            if (on) view.setButtonState(R.id.action_thumbs_up, 0);
        } else if (buttonId == R.id.action_subscribe) {
            media().setSubscribed(video.channelId, on);
            view.setButtonState(R.id.action_subscribe, on ? 1 : 0);
            toast((on ? "Subscribed to " : "Unsubscribed from ") + video.getAuthor());
        } else if (buttonId == R.id.action_channel) {
            ChannelPresenter.instance(getContext()).openChannel(video);
        } else if (buttonId == R.id.action_playlist_add) {
            load(Observable.fromCallable(() -> media().getPlaylists()), playlists -> choosePlaylist(video, playlists), this::failed);
        } else if (buttonId == R.id.action_chat) {
            load(media().getCommentsObserve(video.videoId), comments -> {
                List<SettingsItem> items = new ArrayList<>();
                for (String comment : comments) items.add(new SettingsItem(comment, null));
                if (items.isEmpty()) items.add(new SettingsItem("No comments yet", null));
                dialog("Comments", items);
            }, this::failed);
        } else if (buttonId == R.id.action_info) {
            List<SettingsItem> items = new ArrayList<>();
            items.add(new SettingsItem(video.getSecondTitle(), null));
            items.add(new SettingsItem(TextUtils.isEmpty(description) ? "No description" : description, null));
            dialog(video.getTitle(), items);
        } else if (buttonId == R.id.action_playback_queue) {
            List<SettingsItem> items = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) {
                Video queued = queue.get(i);
                items.add(new SettingsItem((i == index ? "▶ " : (i + 1) + ". ") + queued.getTitle(), () -> openVideo(queued)));
            }
            dialog("Playback queue", items);
        }
    }

    private void choosePlaylist(Video video, Map<String, String> playlists) {
        List<SettingsItem> items = new ArrayList<>();
        for (Map.Entry<String, String> playlist : playlists.entrySet()) {
            items.add(new SettingsItem(playlist.getValue(), () -> load(Observable.fromCallable(() -> media().addToPlaylist(playlist.getKey(), video.videoId)),
                    added -> toast((added ? "Saved to " : "Already in ") + playlist.getValue()), this::failed)));
        }
        dialog("Save to playlist", items);
    }

    private void dialog(String title, List<SettingsItem> items) {
        AppDialogPresenter.instance(getContext()).showDialog(title, null, items);
    }

    /** The long click on the SponsorBlock button opens its settings. */
    public void onButtonLongClicked(int buttonId, int buttonState) {
        if (buttonId == R.id.action_content_block) sponsorBlockSettings();
    }

    private void sponsorBlockSettings() {
        SponsorBlockData data = SponsorBlockData.instance(getContext());
        List<SettingsItem> items = new ArrayList<>();
        items.add(new SettingsItem("SponsorBlock: " + (data.isSponsorBlockEnabled() ? "on" : "off"), () -> {
            data.setSponsorBlockEnabled(!data.isSponsorBlockEnabled());
            PlaybackView view = getView();
            if (view != null && view.getVideo() != null) loadSegments(view, view.getVideo());
            sponsorBlockSettings();
        }));
        for (String category : SponsorBlockData.CATEGORIES) {
            int action = data.getAction(category);
            items.add(new SettingsItem(category + ": " + SEGMENT_ACTIONS[action], () -> {
                data.setAction(category, (action + 1) % SEGMENT_ACTIONS.length);
                sponsorBlockSettings();
            }));
        }
        dialog("SponsorBlock", items);
    }

    private void loadSegments(PlaybackView view, Video video) {
        handler.removeCallbacks(segmentCheck);
        segments.clear();
        handled.clear();
        segmentsShown = false;
        view.setSeekBarSegments(new ArrayList<>());
        if (!SponsorBlockData.instance(getContext()).isSponsorBlockEnabled()) {
            segmentStatus(view, "Off");
            return;
        }
        segmentStatus(view, "Checking");
        load(media().getSponsorSegmentsObserve(video.videoId), found -> {
            segments.addAll(found);
            if (getView() == null) return;
            segmentStatus(getView(), found.isEmpty() ? "No segments" : found.size() + " segments");
            checkSegments();
        }, error -> segmentStatus(getView(), "Unavailable"));
    }

    private static void segmentStatus(PlaybackView view, String status) {
        if (view instanceof SegmentPromptHost) ((SegmentPromptHost) view).setSegmentStatus(status);
    }

    /** Twice a second: draws the segments once the duration is known and acts on entering one. */
    private void checkSegments() {
        PlaybackView view = getView();
        if (view == null || segments.isEmpty()) return;
        long duration = view.getDurationMs(), position = view.getPositionMs();
        if (!segmentsShown && duration > 0) {
            List<SeekBarSegment> bar = new ArrayList<>();
            for (SponsorSegment segment : segments) {
                SeekBarSegment shown = new SeekBarSegment();
                shown.startProgress = segment.getStartMs() / (float) duration;
                shown.endProgress = segment.getEndMs() / (float) duration;
                shown.color = color(segment.getCategory());
                bar.add(shown);
            }
            view.setSeekBarSegments(bar);
            segmentsShown = true;
        }
        for (SponsorSegment segment : segments) {
            if (position < segment.getStartMs()) handled.remove(segment);
            else if (position < segment.getEndMs() && handled.add(segment)) enter(view, segment);
        }
        handler.postDelayed(segmentCheck, 500);
    }

    /** Skip jumps to the end and tells; ask offers the jump. */
    private void enter(PlaybackView view, SponsorSegment segment) {
        int action = SponsorBlockData.instance(getContext()).getAction(segment.getCategory());
        SegmentPromptHost host = view instanceof SegmentPromptHost ? (SegmentPromptHost) view : null;
        if (action == SponsorBlockData.ACTION_SKIP) {
            view.setPositionMs(segment.getEndMs());
            if (host != null) host.showSegmentNotice(segment.getCategory());
        } else if (action == SponsorBlockData.ACTION_ASK && host != null) {
            host.showSegmentPrompt(segment.getCategory(), segment.getEndMs(), () -> view.setPositionMs(segment.getEndMs()));
        }
    }

    /** SponsorBlock's colour for each category. */
    private static int color(String category) {
        switch (category) {
            case "sponsor": return 0xff00d400;
            case "selfpromo": return 0xffffff00;
            case "interaction": return 0xffcc00ff;
            case "intro": return 0xff00ffff;
            case "outro": return 0xff0202ed;
            case "preview": return 0xff008fd6;
            default: return 0xffff9900;
        }
    }
}
