package com.melbetia.plus.common.exoplayer.selector;

/** One choosable track of the player: a video quality, an audio track or captions. */
public interface FormatItem {
    int TYPE_VIDEO = 0;
    int TYPE_AUDIO = 1;
    int TYPE_SUBTITLE = 2;

    /** The stream or caption track this item selects; -1 for the "off" item. */
    int getId();
    int getType();
    /** Null for a label made from the other fields. */
    CharSequence getTitle();
    /** The automatic or "off" choice. */
    boolean isDefault();
    int getHeight();
    String getLanguage();
    boolean isSelected();
}
