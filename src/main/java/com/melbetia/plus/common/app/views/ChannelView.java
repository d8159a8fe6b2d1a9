package com.melbetia.plus.common.app.views;

import com.melbetia.plus.common.app.models.data.VideoGroup;

/** A channel's page of groups. */
public interface ChannelView {
    void update(VideoGroup group);
    void clear();
    void showProgressBar(boolean show);
}
