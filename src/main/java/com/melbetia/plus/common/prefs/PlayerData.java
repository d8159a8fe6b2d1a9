package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.melbetia.plus.common.exoplayer.selector.FormatItem;

/** Player settings, kept in SharedPreferences. */
public final class PlayerData {
    public static final int BACKGROUND_MODE_NONE = 0;
    public static final int BACKGROUND_MODE_SOUND = 1;
    public static final int BACKGROUND_MODE_PIP = 2;
    private final SharedPreferences prefs;

    private PlayerData(Context context) {
        prefs = context.getSharedPreferences("player_data", Context.MODE_PRIVATE);
    }

    public static PlayerData instance(Context context) {
        return new PlayerData(context);
    }

    /** What happens when the player leaves the screen: stop, keep the sound, or picture-in-picture. */
    public void setBackgroundMode(int mode) { prefs.edit().putInt("background_mode", mode).apply(); }
    public int getBackgroundMode() { return prefs.getInt("background_mode", BACKGROUND_MODE_SOUND); }
    /** 0 pause after each, 1 stop after this, 2 continuous, 3 repeat one, 4 shuffle, 5 playlist only, 6 reverse. */
    public void setPlaybackMode(int mode) { prefs.edit().putInt("playback_mode", mode).apply(); }
    public int getPlaybackMode() { return prefs.getInt("playback_mode", 2); }
    /** The preferred video quality; only its height is kept. */
    public void setFormat(FormatItem format) { prefs.edit().putInt("video_height", format.getHeight()).apply(); }
    public int getVideoHeight() { return prefs.getInt("video_height", 1080); }
    /** Empty for the stream's own first audio track. */
    public void setAudioLanguage(String language) { prefs.edit().putString("audio_language", language).apply(); }
    public String getAudioLanguage() { return prefs.getString("audio_language", ""); }
    public void setLegacyCodecsForced(boolean forced) { prefs.edit().putBoolean("legacy_codecs", forced).apply(); }
    /** 0 fit, 3 stretch, 4 fill. */
    public void setResizeMode(int mode) { prefs.edit().putInt("resize_mode", mode).apply(); }
    public int getResizeMode() { return prefs.getInt("resize_mode", 0); }
    public float getSubtitleScale() { return prefs.getFloat("subtitle_scale", 1f); }
}
