package com.melbetia.plus.common.app.models.data;

import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/** One card: a video, or a channel when videoId is empty. */
public final class Video {
    public String videoId;
    public String channelId;
    public String author;
    public String badge;
    public boolean isLive;
    public boolean isShorts;
    public int percentWatched;
    private String title;
    private String secondTitle;
    private String cardImageUrl;
    private VideoGroup group;

    public static Video from(MediaItem item, VideoGroup group) {
        Video video = new Video();
        video.videoId = item.getVideoId();
        video.channelId = item.getChannelId();
        video.author = item.getAuthor();
        video.badge = item.getBadgeText();
        video.isLive = item.isLive();
        video.isShorts = item.isShorts() || group != null && group.isShorts();
        video.title = item.getTitle();
        video.secondTitle = item.getSecondTitle();
        video.cardImageUrl = item.getCardImageUrl();
        video.group = group;
        return video;
    }

    public String getTitle() { return title; }
    public String getSecondTitle() { return secondTitle; }
    public String getCardImageUrl() { return cardImageUrl; }
    public String getAuthor() { return author; }
    /** The group page this card arrived in; null for a card restored from text. */
    public VideoGroup getGroup() { return group; }

    public int getId() {
        return Objects.hash(videoId, channelId);
    }

    /** Takes the fresh state of the same item. */
    public void sync(Video fresh) {
        title = fresh.title;
        secondTitle = fresh.secondTitle;
        cardImageUrl = fresh.cardImageUrl;
        author = fresh.author;
        badge = fresh.badge;
        isLive = fresh.isLive;
        percentWatched = fresh.percentWatched;
    }

    /** The same video, or for channel cards the same channel. */
    @Override public boolean equals(Object other) {
        if (!(other instanceof Video)) return false;
        Video video = (Video) other;
        return videoId != null || video.videoId != null ? Objects.equals(videoId, video.videoId)
                : Objects.equals(channelId, video.channelId);
    }

    @Override public int hashCode() {
        return videoId != null ? videoId.hashCode() : Objects.hashCode(channelId);
    }

    /** Text that fromString reads back. */
    @Override public String toString() {
        try {
            return new JSONObject().put("videoId", videoId).put("channelId", channelId).put("author", author)
                    .put("badge", badge).put("title", title).put("secondTitle", secondTitle)
                    .put("cardImageUrl", cardImageUrl).put("isShorts", isShorts).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Null for null text; throws IllegalArgumentException for text that toString did not write. */
    public static Video fromString(String text) {
        if (text == null) return null;
        try {
            JSONObject json = new JSONObject(text);
            Video video = new Video();
            video.videoId = json.optString("videoId", null);
            video.channelId = json.optString("channelId", null);
            video.author = json.optString("author", null);
            video.badge = json.optString("badge", null);
            video.title = json.optString("title", null);
            video.secondTitle = json.optString("secondTitle", null);
            video.cardImageUrl = json.optString("cardImageUrl", null);
            video.isShorts = json.optBoolean("isShorts");
            return video;
        } catch (JSONException error) {
            throw new IllegalArgumentException("Not a stored video: " + text, error);
        }
    }
}
