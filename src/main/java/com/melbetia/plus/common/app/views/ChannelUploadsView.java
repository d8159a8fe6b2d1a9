package com.melbetia.plus.common.app.views;

/** A channel's uploads, newest first: a channel page of one group. */
public interface ChannelUploadsView extends ChannelView {
}
