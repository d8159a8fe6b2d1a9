/*
 * A format entry that stores each FormatItem field as the constructor receives it and returns it
 * unchanged. fromVideoSpec builds a video entry from a comma-separated spec and keeps only its
 * height.
 */
package com.melbetia.plus.common.exoplayer.selector;

public final class ExoFormatItem implements FormatItem {
    private final int id, type, height;
    private final String language, title;
    private final boolean isDefault, selected;

    public ExoFormatItem(int id, int type, int height, String language, String title, boolean isDefault, boolean selected) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.language = language;
        this.title = title;
        this.isDefault = isDefault;
        this.selected = selected;
    }

    /** A video quality from "width,height,fps,codec", such as "1920,1080,60,vp9". */
    public static ExoFormatItem fromVideoSpec(String spec, boolean selected) {
        // For "1920,1080,60,vp9", parts[1] is "1080", so the height is 1080. Width, fps and codec
        // are dropped, and the id is -1. A spec with fewer than two parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric height throws NumberFormatException.
        String[] parts = spec.split(",");
        // trim lets a spec like "1920, 1080" parse.
        return new ExoFormatItem(-1, TYPE_VIDEO, Integer.parseInt(parts[1].trim()), null, null, false, selected);
    }

    @Override public int getId() { return id; }
    @Override public int getType() { return type; }
    @Override public CharSequence getTitle() { return title; }
    @Override public boolean isDefault() { return isDefault; }
    @Override public int getHeight() { return height; }
    @Override public String getLanguage() { return language; }
    @Override public boolean isSelected() { return selected; }
}
