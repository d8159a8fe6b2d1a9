package com.melbetia.plus.common.app.presenters.interfaces;

import com.melbetia.plus.common.app.models.data.Video;

/** What a list of cards reports to its presenter. */
public interface VideoGroupPresenter {
    /** True while a load runs, when paging waits. */
    boolean hasPendingActions();
    void onScrollEnd(Video lastVideo);
    void onVideoItemSelected(Video item);
    void onVideoItemClicked(Video item);
    void onVideoItemLongClicked(Video item);
}
