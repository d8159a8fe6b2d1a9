/*
 * Writes the look of the main screens to the "main_ui" preferences file, each setting under its
 * own key, through a new wrapper over the same file on every instance call. The only value it
 * returns is the fixed list of color schemes.
 */
package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/** Look of the main screens, kept in SharedPreferences. */
public final class MainUIData {
    private final SharedPreferences prefs;

    private MainUIData(Context context) {
        prefs = context.getSharedPreferences("main_ui", Context.MODE_PRIVATE);
    }

    public static MainUIData instance(Context context) {
        return new MainUIData(context);
    }

    /** Top bar buttons, one bit each. */
    public void setTopButtonEnabled(int mask) { prefs.edit().putInt("top_buttons", mask).apply(); }
    /**
     * Arrays.asList returns a new fixed-size list on each call: set works, but add or remove throw
     * UnsupportedOperationException.
     */
    public List<String> getColorSchemes() { return Arrays.asList("Light", "Dark"); }
    /**
     * The name is stored as passed, such as "Dark" from getColorSchemes.
     */
    public void setColorScheme(String scheme) { prefs.edit().putString("color_scheme", scheme).apply(); }
    /**
     * Each card setting has its own key, so changing one leaves the others as they were.
     */
    public void setCardPreviewType(int type) { prefs.edit().putInt("card_preview", type).apply(); }
    public void setCardMultilineTitleEnabled(boolean enabled) { prefs.edit().putBoolean("multiline_title", enabled).apply(); }
    public void setCardMultilineSubtitleEnabled(boolean enabled) { prefs.edit().putBoolean("multiline_subtitle", enabled).apply(); }
    public void setCardTextAutoScrollEnabled(boolean enabled) { prefs.edit().putBoolean("text_auto_scroll", enabled).apply(); }
    public void setUnlocalizedTitlesEnabled(boolean enabled) { prefs.edit().putBoolean("unlocalized_titles", enabled).apply(); }
    /** UI tweaks, one bit each. */
    public void setUiTweakEnabled(long mask) { prefs.edit().putLong("ui_tweaks", mask).apply(); }
    /**
     * The int is stored unchanged; its meaning is left to the caller.
     */
    public void setThumbQuality(int quality) { prefs.edit().putInt("thumb_quality", quality).apply(); }
}
