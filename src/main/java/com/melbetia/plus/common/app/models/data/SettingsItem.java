package com.melbetia.plus.common.app.models.data;

/** A titled row of a settings list or dialog; a null onClick makes it plain text. */
public final class SettingsItem {
    public final String title;
    public final Runnable onClick;

    public SettingsItem(String title, Runnable onClick) {
        this.title = title;
        this.onClick = onClick;
    }
}
