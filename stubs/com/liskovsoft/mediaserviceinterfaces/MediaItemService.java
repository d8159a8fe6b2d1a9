// Stand-in for the video service client's MediaItemService (outside code) and for the SponsorBlock
// segment service: streams, captions, suggestions, comments, segments, likes, subscriptions and
// playlists of the local catalog (see Catalog); what users change is kept in memory.
package com.liskovsoft.mediaserviceinterfaces;

import com.liskovsoft.mediaserviceinterfaces.data.ClientInfo;
import com.liskovsoft.mediaserviceinterfaces.data.MediaFormat;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.liskovsoft.mediaserviceinterfaces.data.MediaItemMetadata;
import com.liskovsoft.mediaserviceinterfaces.data.MediaSubtitle;
import com.liskovsoft.mediaserviceinterfaces.data.SponsorSegment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * Streams, captions, comments and segments are read from the catalog JSON. Likes, dislikes,
 * subscriptions and playlist additions go into static maps on Catalog, so they last only while the
 * process runs and reach no outside service.
 */
public final class MediaItemService {
    public Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId) {
        return Observable.fromCallable(() -> {
            Catalog catalog = Catalog.get();
            JSONObject video = catalog.video(videoId);
            List<MediaFormat> formats = new ArrayList<>();
            JSONArray streams = catalog.root.getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String file = stream.getString("file");
                formats.add(new MediaFormat(stream.getInt("itag"), stream.getString("type"), stream.optInt("height"),
                        stream.optString("language", null), catalog.mediaUrl(file), file.substring(file.lastIndexOf('.') + 1)));
            }
            List<MediaSubtitle> subtitles = new ArrayList<>();
            JSONArray captions = video.optJSONArray("captions");
            for (int i = 0; captions != null && i < captions.length(); i++) {
                JSONObject caption = captions.getJSONObject(i);
                String language = caption.getString("lang");
                subtitles.add(new MediaSubtitle(catalog.mediaUrl("captions-" + language + ".vtt") + "?v=" + videoId + "&lang=" + language,
                        language, caption.optBoolean("asr") ? "asr" : null));
            }
            return new MediaItemFormatInfo(formats, subtitles, new ClientInfo("Mozilla/5.0 (catalog stand-in)"));
        });
    }

    public Observable<MediaItemMetadata> getMetadataObserve(String videoId) {
        return Observable.fromCallable(() -> {
            Catalog catalog = Catalog.get();
            JSONObject video = catalog.video(videoId);
            return new MediaItemMetadata(video.optString("description"), ContentService.group("next:" + videoId, 0),
                    Catalog.state.getOrDefault("like:" + videoId, false), Catalog.state.getOrDefault("dislike:" + videoId, false),
                    catalog.subscribed(video.optString("channel")));
        });
    }

    public Observable<List<String>> getCommentsObserve(String videoId) {
        return Observable.fromCallable(() -> {
            JSONArray comments = Catalog.get().video(videoId).optJSONArray("comments");
            List<String> result = new ArrayList<>();
            for (int i = 0; comments != null && i < comments.length(); i++) result.add(comments.getString(i));
            return result;
        });
    }

    public Observable<List<SponsorSegment>> getSponsorSegmentsObserve(String videoId) {
        return Observable.fromCallable(() -> {
            JSONArray segments = Catalog.get().video(videoId).optJSONArray("segments");
            List<SponsorSegment> result = new ArrayList<>();
            for (int i = 0; segments != null && i < segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                result.add(new SponsorSegment(segment.getString("category"), Math.round(segment.getDouble("start") * 1000),
                        Math.round(segment.getDouble("end") * 1000)));
            }
            return result;
        });
    }

    /** A like clears a dislike and the other way round. */
    public void setLike(String videoId, boolean like) {
        Catalog.state.put("like:" + videoId, like);
        if (like) Catalog.state.put("dislike:" + videoId, false);
    }

    public void setDislike(String videoId, boolean dislike) {
        Catalog.state.put("dislike:" + videoId, dislike);
        if (dislike) Catalog.state.put("like:" + videoId, false);
    }

    public void setSubscribed(String channelId, boolean subscribed) {
        Catalog.state.put("sub:" + channelId, subscribed);
    }

    /** Playlist id to title. */
    public Map<String, String> getPlaylists() throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        JSONArray playlists = Catalog.get().root.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            result.put(playlists.optJSONObject(i).optString("id"), playlists.optJSONObject(i).optString("title"));
        }
        return result;
    }

    /** False when the video was already in that playlist. */
    public boolean addToPlaylist(String playlistId, String videoId) throws IOException {
        JSONArray playlists = Catalog.get().root.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject playlist = playlists.optJSONObject(i);
            if (!playlist.optString("id").equals(playlistId)) continue;
            List<String> added = Catalog.playlistAdditions.computeIfAbsent(playlistId, id -> new ArrayList<>());
            JSONArray stored = playlist.optJSONArray("videos");
            for (int j = 0; stored != null && j < stored.length(); j++) if (videoId.equals(stored.optString(j))) return false;
            synchronized (added) {
                if (added.contains(videoId)) return false;
                return added.add(videoId);
            }
        }
        throw new IOException("No playlist " + playlistId);
    }
}
