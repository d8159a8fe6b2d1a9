/*
 * Converts a caption download into lyrics text, choosing the format by how the trimmed payload
 * starts. A JSON object is read as json3, text opening with WEBVTT is read as cues, and anything
 * else is rejected. Both paths pass a start time and joined text to line, which collapses
 * whitespace, drops empty captions and formats the timestamp.
 */
package com.melbetia.plus.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** Turns caption payloads into timed lyrics: one "[mm:ss.fff] text" line per caption. */
final class OfflineCaptionText {
    /** Reads json3 ("events" with "segs") or WebVTT; throws IllegalArgumentException for anything else. */
    static String parse(String payload) {
        String text = payload == null ? "" : payload.trim();
        StringBuilder lyrics = new StringBuilder();
        if (text.startsWith("{")) {
            try {
                JSONArray events = new JSONObject(text).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    JSONArray segments = event.optJSONArray("segs");
                    StringBuilder line = new StringBuilder();
                    // An event without segs yields an empty line, which line() then skips; a
                    // missing tStartMs counts as 0.
                    for (int j = 0; segments != null && j < segments.length(); j++) line.append(segments.getJSONObject(j).optString("utf8"));
                    line(lyrics, event.optLong("tStartMs"), line.toString());
                }
            } catch (JSONException error) {
                throw new IllegalArgumentException("Not json3 captions", error);
            }
        } else if (text.startsWith("WEBVTT")) {
            // Cues are separated by blank lines. A block without a "-->" line, such as the header,
            // adds nothing, and lines before the timing line, such as a cue id, are ignored.
            for (String cue : text.split("\\r?\\n\\s*\\r?\\n")) {
                String[] lines = cue.split("\\r?\\n");
                for (int i = 0; i < lines.length; i++) {
                    if (!lines[i].contains("-->")) continue;
                    StringBuilder line = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) line.append(' ').append(lines[j]);
                    // Only the start time is kept; the text lines are joined with spaces and tags
                    // such as <i> are removed.
                    line(lyrics, vttTime(lines[i].substring(0, lines[i].indexOf("-->")).trim()), line.toString().replaceAll("<[^>]*>", ""));
                    break;
                }
            }
        } else {
            throw new IllegalArgumentException("Captions are neither json3 nor WebVTT");
        }
        return lyrics.toString();
    }

    /** "01:02:03.500" or "02:03.500" in milliseconds. */
    private static long vttTime(String time) {
        String[] parts = time.split(":");
        long millis = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        // Fields left of the seconds are minutes, then hours: "01:02:03.500" gives 3500 + 2 ×
        // 60000 + 1 × 3600000 = 3723500.
        for (int i = parts.length - 2, unit = 60_000; i >= 0; i--, unit *= 60) millis += Long.parseLong(parts[i]) * unit;
        return millis;
    }

    private static void line(StringBuilder lyrics, long millis, String text) {
        String clean = text.replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) return;
        // Minutes are not wrapped into hours, so 3723500 ms prints as [62:03.500].
        lyrics.append(String.format(Locale.US, "[%02d:%02d.%03d] %s\n", millis / 60_000, millis / 1000 % 60, millis % 1000, clean));
    }
}
