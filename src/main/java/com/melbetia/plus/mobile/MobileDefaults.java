/*
 * Writes a preset profile of player, UI, general, sidebar and SponsorBlock settings, at most once
 * per install. Two boolean flags in the private "mobile_defaults" preferences control this
 * separately: one for the picture-in-picture values and one for the full profile. The full-profile
 * flag is stored only after every setter has run. If anything throws before then, the flag stays
 * false and the whole profile is applied again on the next launch.
 */
package com.melbetia.plus.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.melbetia.plus.common.app.presenters.service.SidebarService;
import com.melbetia.plus.common.exoplayer.selector.ExoFormatItem;
import com.melbetia.plus.common.prefs.GeneralData;
import com.melbetia.plus.common.prefs.MainUIData;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.common.prefs.PlayerTweaksData;
import com.melbetia.plus.common.prefs.SponsorBlockData;

final class MobileDefaults {
    /**
     * Renaming this key makes existing installs treat the profile as not yet applied and write it
     * again.
     */
    private static final String FLAG_KEY = "screenshot_profile_v1";

    static void apply(Context context) {
        // The flags are kept in their own preferences file, apart from the settings they guard.
        SharedPreferences flags = context.getSharedPreferences("mobile_defaults", Context.MODE_PRIVATE);
        // Checked separately from FLAG_KEY, so these two values are written even where the full
        // profile was already stored. On a fresh install the PiP background mode is written twice
        // with the same value.
        if (!flags.getBoolean("pip_profile_v1", false)) {
            PlayerData.instance(context).setBackgroundMode(PlayerData.BACKGROUND_MODE_PIP);
            GeneralData.instance(context).setBackgroundPlaybackShortcut(1);
            flags.edit().putBoolean("pip_profile_v1", true).apply();
        }

        // Once the profile has been stored it is never reapplied, so settings the user changes
        // later are kept.
        if (flags.getBoolean(FLAG_KEY, false)) {
            return;
        }

        PlayerData player = PlayerData.instance(context);
        player.setPlaybackMode(2);
        player.setFormat(ExoFormatItem.fromVideoSpec("1920,1080,60,vp9", true));
        player.setAudioLanguage("");
        player.setBackgroundMode(PlayerData.BACKGROUND_MODE_PIP);
        player.setLegacyCodecsForced(false);

        PlayerTweaksData tweaks = PlayerTweaksData.instance(context);
        tweaks.setAudioFocusEnabled(true);
        tweaks.setPlayerAutoVolumeEnabled(true);
        tweaks.setAudioTimeStretchingEnabled(true);
        tweaks.setSectionPlaylistEnabled(true);
        tweaks.setSuggestionsHorizontallyScrolled(false);
        tweaks.setDontResizeVideoToFitDialogEnabled(false);
        tweaks.setLoopShortsEnabled(true);
        tweaks.setChatPlacedLeft(false);
        tweaks.setCommentsPlacedLeft(false);
        tweaks.setChapterNotificationEnabled(false);
        tweaks.setNetworkErrorFixingDisabled(false);
        tweaks.setOculusQuestFixEnabled(false);
        tweaks.setPreferredDnsType(1);
        tweaks.setAudioSyncFixEnabled(false);
        tweaks.setTextureViewEnabled(false);
        tweaks.setHighBitrateFormatsEnabled(true);
        tweaks.setUnsafeAudioFormatsEnabled(true);
        // Bit masks of the player buttons to show and to hide
        int shownButtons = 63303590;
        int hiddenButtons = 205000785;
        tweaks.setPlayerButtonEnabled(shownButtons);
        tweaks.setPlayerButtonDisabled(hiddenButtons);

        MainUIData ui = MainUIData.instance(context);
        // Sets bits 0, 1 and 2: 1 + 2 + 4 = 7.
        ui.setTopButtonEnabled((1 << 0) | (1 << 1) | (1 << 2));
        // Picks whichever scheme comes first in the list that getColorSchemes() returns.
        ui.setColorScheme(ui.getColorSchemes().get(0));
        ui.setCardPreviewType(1);
        ui.setCardMultilineTitleEnabled(true);
        ui.setCardMultilineSubtitleEnabled(true);
        ui.setCardTextAutoScrollEnabled(true);
        ui.setUnlocalizedTitlesEnabled(false);
        ui.setUiTweakEnabled(1L);
        ui.setThumbQuality(0);

        GeneralData general = GeneralData.instance(context);
        general.setAppExitShortcut(1);
        general.setPlayerExitShortcut(2);
        general.setSearchExitShortcut(2);
        // Repeats the value already written by the picture-in-picture block above.
        general.setBackgroundPlaybackShortcut(1);
        general.setOkButtonLongPressDisabled(false);
        general.setReturnToLauncherEnabled(false);
        general.setRememberSubscriptionsPositionEnabled(false);
        general.setRememberPinnedPositionEnabled(false);
        general.setSelectChannelSectionEnabled(false);

        SidebarService sidebar = SidebarService.instance(context);
        // Sidebar section ids listed here are enabled and those in hidden are disabled; any id in
        // neither array keeps its current state.
        int[] visible = {0, 15, 13, 19, 5};
        for (int section : visible) {
            sidebar.enableSection(section, true);
        }
        int[] hidden = {16, 14, 17, 7, 6, 12, 4};
        for (int section : hidden) {
            sidebar.enableSection(section, false);
        }

        SponsorBlockData sponsor = SponsorBlockData.instance(context);
        sponsor.setSponsorBlockEnabled(true);
        // Listed categories are skipped or asked about; a category not named keeps its action.
        for (String category : new String[] {"sponsor", "outro", "interaction", "selfpromo", "preview"}) {
            sponsor.setAction(category, SponsorBlockData.ACTION_SKIP);
        }
        for (String category : new String[] {"intro", "music_offtopic"}) {
            sponsor.setAction(category, SponsorBlockData.ACTION_ASK);
        }

        // Stored last, after every setter has returned; apply() writes the file asynchronously.
        flags.edit().putBoolean(FLAG_KEY, true).apply();
    }
}
