package com.melbetia.plus.common.app.models.playback.ui;

/** A player screen that can tell about skippable segments. */
public interface SegmentPromptHost {
    /** Offers a skip button until the segment ends at endMs; skip jumps past it. */
    void showSegmentPrompt(String category, long endMs, Runnable skip);
    void clearSegmentPrompt();
    /** Tells that a segment of this category was skipped. */
    void showSegmentNotice(String category);
    /** The segment state shown in the player's options. */
    void setSegmentStatus(String status);
}
