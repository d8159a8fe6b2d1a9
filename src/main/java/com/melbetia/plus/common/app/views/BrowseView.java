/*
 * The home screen as a presenter drives it: sections are added, removed and selected, then the
 * selected section is filled with video cards or settings rows. Progress, errors, focus and badge
 * also come from outside.
 */
package com.melbetia.plus.common.app.views;

import com.melbetia.plus.common.app.models.data.BrowseSection;
import com.melbetia.plus.common.app.models.data.SettingsGroup;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.errors.ErrorFragmentData;

/** The home screen: section chips and the selected section's content. */
public interface BrowseView {
    void addSection(int index, BrowseSection section);
    void removeSection(BrowseSection section);
    void removeAllSections();
    void selectSection(int index, boolean focusOnContent);
    /**
     * Overloads by content: a section holds either a video group or a settings group.
     */
    void updateSection(VideoGroup group);
    void updateSection(SettingsGroup group);
    void clearSection(BrowseSection section);
    /**
     * An item can be selected either by its position or by the video itself.
     */
    void selectSectionItem(int position);
    void selectSectionItem(Video item);
    void showError(ErrorFragmentData data);
    void showProgressBar(boolean show);
    boolean isProgressBarShowing();
    void focusOnContent();
    boolean isEmpty();
    void updateBadge();
}
