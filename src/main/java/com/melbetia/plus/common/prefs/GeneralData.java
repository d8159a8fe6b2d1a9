/*
 * Writes general settings to the "general_data" preferences file, each setter using its own fixed
 * key through one of two put helpers: one for ints and one for booleans. Every instance call wraps
 * the same file anew, so all instances see the same values. Settings are only written here.
 */
package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** General app settings, kept in SharedPreferences. */
public final class GeneralData {
    private final SharedPreferences prefs;

    private GeneralData(Context context) {
        prefs = context.getSharedPreferences("general_data", Context.MODE_PRIVATE);
    }

    public static GeneralData instance(Context context) {
        return new GeneralData(context);
    }

    /**
     * Each put opens its own editor and applies it: the in-memory value changes at once and the
     * disk write happens in the background. Two setters called in a row therefore make two
     * separate commits.
     */
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    /**
     * Shortcuts are stored as plain ints; what each value means is left to the callers.
     */
    public void setBackgroundPlaybackShortcut(int shortcut) { put("background_shortcut", shortcut); }
    public void setAppExitShortcut(int shortcut) { put("app_exit_shortcut", shortcut); }
    public void setPlayerExitShortcut(int shortcut) { put("player_exit_shortcut", shortcut); }
    public void setSearchExitShortcut(int shortcut) { put("search_exit_shortcut", shortcut); }
    /**
     * Booleans are stored exactly as passed, so a setter given false overwrites an earlier true.
     */
    public void setOkButtonLongPressDisabled(boolean disabled) { put("ok_long_press_disabled", disabled); }
    public void setReturnToLauncherEnabled(boolean enabled) { put("return_to_launcher", enabled); }
    public void setRememberSubscriptionsPositionEnabled(boolean enabled) { put("remember_subscriptions", enabled); }
    public void setRememberPinnedPositionEnabled(boolean enabled) { put("remember_pinned", enabled); }
    public void setSelectChannelSectionEnabled(boolean enabled) { put("select_channel_section", enabled); }
}
