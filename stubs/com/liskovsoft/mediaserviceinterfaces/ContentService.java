// Stand-in for the video service client's ContentService (outside code): every feed, search and
// channel page is computed from the local catalog (see Catalog) and paged by continuation key.
package com.liskovsoft.mediaserviceinterfaces;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;

/**
 * Each method builds a group from a key of the form kind or kind:argument, and continueGroup
 * splits the next page key at its last '|' into that key and an offset before rebuilding the
 * group. Paging therefore replays the same catalog query at a later offset rather than asking the
 * video service for more.
 */
public final class ContentService {
    /** Home: a Shorts shelf, then the most viewed videos, the group that pages. */
    public Observable<List<MediaGroup>> getHomeObserve() {
        return Observable.fromCallable(() -> nonEmpty(group("shorts", 0), group("recommended", 0)));
    }

    public Observable<MediaGroup> getShortsObserve() {
        return Observable.fromCallable(() -> group("shorts", 0));
    }

    public Observable<MediaGroup> getSubscriptionsObserve() {
        return Observable.fromCallable(() -> group("subscriptions", 0));
    }

    /** Music: one group per channel that has music. */
    public Observable<List<MediaGroup>> getMusicObserve() {
        return Observable.fromCallable(() -> {
            List<MediaGroup> groups = new ArrayList<>();
            for (String channel : Catalog.get().channels.keySet()) groups.add(group("music:" + channel, 0));
            return nonEmpty(groups.toArray(new MediaGroup[0]));
        });
    }

    public Observable<MediaGroup> getSearchObserve(String query) {
        return Observable.fromCallable(() -> group("search:" + query, 0));
    }

    /** A channel's page: its Shorts, then its videos, the group that pages. */
    public Observable<List<MediaGroup>> getChannelObserve(String channelId) {
        return Observable.fromCallable(() -> nonEmpty(group("channelshorts:" + channelId, 0), group("uploads:" + channelId, 0)));
    }

    public Observable<MediaGroup> getChannelUploadsObserve(String channelId) {
        return Observable.fromCallable(() -> group("uploads:" + channelId, 0));
    }

    /** The page after this one, or null after the last. */
    public MediaGroup continueGroup(MediaGroup group) throws IOException {
        String key = group == null ? null : group.getNextPageKey();
        if (key == null) return null;
        int split = key.lastIndexOf('|');
        return group(key.substring(0, split), Integer.parseInt(key.substring(split + 1)));
    }

    private static List<MediaGroup> nonEmpty(MediaGroup... groups) {
        List<MediaGroup> result = new ArrayList<>();
        for (MediaGroup group : groups) if (!group.getMediaItems().isEmpty()) result.add(group);
        return result;
    }

    static MediaGroup group(String key, int offset) throws IOException {
        Catalog catalog = Catalog.get();
        String kind = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
        String argument = key.substring(kind.length()).replaceFirst("^:", "");
        List<JSONObject> chosen = new ArrayList<>();
        List<MediaItem> items = new ArrayList<>();
        String title;
        int type = MediaGroup.TYPE_DEFAULT;
        switch (kind) {
            case "recommended":
                title = "Recommended";
                for (JSONObject video : catalog.videos) if (!Catalog.is(video, "short") && !Catalog.is(video, "music")) chosen.add(video);
                chosen.sort(Catalog.mostViewed());
                break;
            case "shorts":
                title = "Shorts";
                type = MediaGroup.TYPE_SHORTS;
                for (JSONObject video : catalog.videos) if (Catalog.is(video, "short")) chosen.add(video);
                chosen.sort(Catalog.newest());
                break;
            case "subscriptions":
                title = "Subscriptions";
                for (JSONObject video : catalog.videos) {
                    if (!Catalog.is(video, "short") && catalog.subscribed(video.optString("channel"))) chosen.add(video);
                }
                chosen.sort(Catalog.newest());
                break;
            case "music":
                title = catalog.channelTitle(argument);
                type = MediaGroup.TYPE_MUSIC;
                for (JSONObject video : catalog.videos) if (Catalog.is(video, "music") && argument.equals(video.optString("channel"))) chosen.add(video);
                chosen.sort(Catalog.mostViewed());
                break;
            case "uploads":
            case "channelshorts":
                boolean shorts = kind.equals("channelshorts");
                title = shorts ? "Shorts" : "Videos";
                type = shorts ? MediaGroup.TYPE_SHORTS : MediaGroup.TYPE_CHANNEL;
                for (JSONObject video : catalog.videos) {
                    if (argument.equals(video.optString("channel")) && Catalog.is(video, "short") == shorts) chosen.add(video);
                }
                chosen.sort(Catalog.newest());
                break;
            case "search":
                title = "Results for \u201c" + argument + "\u201d";
                List<String> words = Arrays.asList(argument.toLowerCase(Locale.ROOT).trim().split("\\s+"));
                for (String channel : catalog.channels.keySet()) {
                    if (matches(catalog.channelTitle(channel), words)) items.add(catalog.channelItem(channel));
                }
                for (JSONObject video : catalog.videos) {
                    if (matches(video.optString("title") + " " + catalog.channelTitle(video.optString("channel")), words)) chosen.add(video);
                }
                chosen.sort(Catalog.mostViewed());
                break;
            case "next":
                title = "Up next";
                JSONObject current = catalog.video(argument);
                List<JSONObject> others = new ArrayList<>();
                for (JSONObject video : catalog.videos) {
                    if (video == current || Catalog.is(video, "short") != Catalog.is(current, "short")) continue;
                    (video.optString("channel").equals(current.optString("channel")) ? chosen : others).add(video);
                }
                chosen.sort(Catalog.mostViewed());
                others.sort(Catalog.mostViewed());
                chosen.addAll(others);
                break;
            default:
                throw new IOException("Unknown group " + key);
        }
        for (JSONObject video : chosen) items.add(catalog.item(video));
        return Catalog.page(key, type, title, items, offset);
    }

    private static boolean matches(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) if (word.isEmpty() || !lower.contains(word)) return false;
        return true;
    }
}
