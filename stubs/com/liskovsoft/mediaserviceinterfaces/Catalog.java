// Part of the stand-in for the video service client (outside code): reads the local JSON catalog
// that the setting melbetia.catalog names (default stubs/catalog.json) and keeps what users change
// (likes, subscriptions, playlists) in memory. Media files are named relative to the setting
// melbetia.media.url, by default the media folder beside the catalog.
package com.liskovsoft.mediaserviceinterfaces;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Catalog {
    private static Catalog loaded;
    /** Changes made by users, kept for the whole run: "like:<id>", "dislike:<id>", "sub:<channel>". */
    static final Map<String, Boolean> state = new ConcurrentHashMap<>();
    static final Map<String, List<String>> playlistAdditions = new ConcurrentHashMap<>();
    final String path;
    final JSONObject root;
    final List<JSONObject> videos = new ArrayList<>();
    final Map<String, JSONObject> channels = new LinkedHashMap<>();

    private Catalog(String path) throws IOException, JSONException {
        this.path = path;
        root = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        JSONArray list = root.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) channels.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        list = root.getJSONArray("videos");
        for (int i = 0; i < list.length(); i++) videos.add(list.getJSONObject(i));
    }

    /** Read again whenever the setting names another file; a failed read is not kept. */
    static synchronized Catalog get() throws IOException {
        String path = System.getProperty("melbetia.catalog", "stubs/catalog.json");
        if (loaded == null || !loaded.path.equals(path)) {
            try {
                loaded = new Catalog(path);
            } catch (JSONException error) {
                throw new IOException("Catalog " + path + " is not valid: " + error.getMessage(), error);
            }
        }
        return loaded;
    }

    String mediaUrl(String file) {
        String base = System.getProperty("melbetia.media.url", new File(new File(path).getAbsoluteFile().getParentFile(), "media").toURI().toString());
        return (base.endsWith("/") ? base : base + "/") + file;
    }

    JSONObject video(String videoId) throws IOException {
        for (JSONObject video : videos) if (video.optString("id").equals(videoId)) return video;
        throw new IOException("No video " + videoId + " in the catalog");
    }

    String channelTitle(String channelId) {
        JSONObject channel = channels.get(channelId);
        return channel == null ? channelId : channel.optString("title", channelId);
    }

    boolean subscribed(String channelId) {
        JSONObject channel = channels.get(channelId);
        return state.getOrDefault("sub:" + channelId, channel != null && channel.optBoolean("subscribed"));
    }

    static boolean is(JSONObject video, String kind) {
        return kind.equals(video.optString("kind", "video"));
    }

    MediaItem item(JSONObject video) {
        String author = channelTitle(video.optString("channel"));
        int seconds = video.optInt("seconds");
        String badge = is(video, "live") ? "LIVE" : is(video, "short") ? null : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        String second = author + " · " + String.format(Locale.US, "%,d", video.optLong("views")) + " views · " + video.optString("published");
        return new MediaItem(video.optString("id"), video.optString("channel"), video.optString("title"), author, second,
                mediaUrl(video.optString("thumb", "thumb.png")), badge, is(video, "live"), is(video, "short"));
    }

    MediaItem channelItem(String channelId) {
        return new MediaItem(null, channelId, channelTitle(channelId), channelTitle(channelId), "Channel",
                mediaUrl("thumb.png"), null, false, false);
    }

    static Comparator<JSONObject> newest() {
        return (a, b) -> b.optString("published").compareTo(a.optString("published"));
    }

    static Comparator<JSONObject> mostViewed() {
        return (a, b) -> Long.compare(b.optLong("views"), a.optLong("views"));
    }

    /**
     * One page of a group. The next page key is "<group key>|<offset>", from which
     * ContentService.continueGroup computes the following page again.
     */
    static MediaGroup page(String key, int type, String title, List<MediaItem> items, int offset) {
        int size = Integer.getInteger("melbetia.page.size", 6);
        int end = Math.min(items.size(), offset + size);
        List<MediaItem> page = new ArrayList<>(items.subList(Math.min(offset, end), end));
        return new MediaGroup(key.hashCode(), type, title, page, end < items.size() ? key + "|" + end : null);
    }
}
