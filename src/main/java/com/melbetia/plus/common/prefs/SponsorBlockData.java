package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** SponsorBlock settings: on or off, and per category 0 show only, 1 skip, 2 ask. */
public final class SponsorBlockData {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SKIP = 1;
    public static final int ACTION_ASK = 2;
    public static final String[] CATEGORIES = {"sponsor", "intro", "outro", "interaction", "selfpromo", "preview", "music_offtopic"};
    private final SharedPreferences prefs;

    private SponsorBlockData(Context context) {
        prefs = context.getSharedPreferences("sponsor_block", Context.MODE_PRIVATE);
    }

    public static SponsorBlockData instance(Context context) {
        return new SponsorBlockData(context);
    }

    public void setSponsorBlockEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).apply(); }
    public boolean isSponsorBlockEnabled() { return prefs.getBoolean("enabled", false); }
    public void setAction(String category, int action) { prefs.edit().putInt("action_" + category, action).apply(); }
    public int getAction(String category) { return prefs.getInt("action_" + category, ACTION_NONE); }
}
