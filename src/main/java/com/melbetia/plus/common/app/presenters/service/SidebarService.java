/*
 * Stores a visibility flag for each home section in the "sidebar" preferences file, under the key
 * "section_" plus the id, so section 3 uses "section_3". Each instance call wraps the same file
 * anew and keeps no other state.
 */
package com.melbetia.plus.common.app.presenters.service;

import android.content.Context;
import android.content.SharedPreferences;

/** Which home sections are shown, by section id; a section never set is shown. */
public final class SidebarService {
    private final SharedPreferences prefs;

    private SidebarService(Context context) {
        prefs = context.getSharedPreferences("sidebar", Context.MODE_PRIVATE);
    }

    public static SidebarService instance(Context context) {
        return new SidebarService(context);
    }

    public void enableSection(int sectionId, boolean enabled) {
        // apply updates the in-memory value at once and writes to disk in the background, so an
        // isSectionEnabled call right after sees the new flag.
        prefs.edit().putBoolean("section_" + sectionId, enabled).apply();
    }

    public boolean isSectionEnabled(int sectionId) {
        return prefs.getBoolean("section_" + sectionId, true);
    }
}
