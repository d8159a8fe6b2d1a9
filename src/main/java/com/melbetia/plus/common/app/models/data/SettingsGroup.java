package com.melbetia.plus.common.app.models.data;

import java.util.List;

public final class SettingsGroup {
    private final String title;
    private final List<SettingsItem> items;

    public SettingsGroup(String title, List<SettingsItem> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() { return title; }
    public List<SettingsItem> getItems() { return items; }
}
