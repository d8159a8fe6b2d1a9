package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Finer player settings, kept in SharedPreferences. */
public final class PlayerTweaksData {
    private final SharedPreferences prefs;

    private PlayerTweaksData(Context context) {
        prefs = context.getSharedPreferences("player_tweaks", Context.MODE_PRIVATE);
    }

    public static PlayerTweaksData instance(Context context) {
        return new PlayerTweaksData(context);
    }

    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }

    public void setAudioFocusEnabled(boolean enabled) { put("audio_focus", enabled); }
    public void setPlayerAutoVolumeEnabled(boolean enabled) { put("auto_volume", enabled); }
    public void setAudioTimeStretchingEnabled(boolean enabled) { put("time_stretching", enabled); }
    public void setSectionPlaylistEnabled(boolean enabled) { put("section_playlist", enabled); }
    public void setSuggestionsHorizontallyScrolled(boolean scrolled) { put("suggestions_horizontal", scrolled); }
    public void setDontResizeVideoToFitDialogEnabled(boolean enabled) { put("dont_resize_for_dialog", enabled); }
    public void setLoopShortsEnabled(boolean enabled) { put("loop_shorts", enabled); }
    public void setChatPlacedLeft(boolean left) { put("chat_left", left); }
    public void setCommentsPlacedLeft(boolean left) { put("comments_left", left); }
    public void setChapterNotificationEnabled(boolean enabled) { put("chapter_notification", enabled); }
    public void setNetworkErrorFixingDisabled(boolean disabled) { put("network_fix_disabled", disabled); }
    public void setOculusQuestFixEnabled(boolean enabled) { put("quest_fix", enabled); }
    public void setPreferredDnsType(int type) { put("dns_type", type); }
    public void setAudioSyncFixEnabled(boolean enabled) { put("audio_sync_fix", enabled); }
    public void setTextureViewEnabled(boolean enabled) { put("texture_view", enabled); }
    public void setHighBitrateFormatsEnabled(boolean enabled) { put("high_bitrate", enabled); }
    public void setUnsafeAudioFormatsEnabled(boolean enabled) { put("unsafe_audio", enabled); }
    /** Player buttons, one bit each. */
    public void setPlayerButtonEnabled(int mask) { put("buttons_enabled", mask); }
    public void setPlayerButtonDisabled(int mask) { put("buttons_disabled", mask); }
}
