package com.melbetia.plus.common.app.presenters;

import android.content.Context;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.ChannelView;
import com.melbetia.plus.common.app.views.ViewManager;

import java.util.List;

import io.reactivex.Observable;

/** A channel's page: the groups of the channel that a card names. */
public class ChannelPresenter extends BasePresenter<ChannelView> implements VideoGroupPresenter {
    private Video channel;

    public static ChannelPresenter instance(Context context) {
        return instance(context, ChannelPresenter.class);
    }

    /** Opens the page of the card's channel. */
    public void openChannel(Video item) {
        channel = item;
        ViewManager.instance(getContext()).startView(viewType());
    }

    /** The card the page was opened from, or null. */
    public Video getChannel() {
        return channel;
    }

    protected Class<?> viewType() {
        return ChannelView.class;
    }

    protected Observable<List<MediaGroup>> groups(String channelId) {
        return content().getChannelObserve(channelId);
    }

    @Override public void onViewInitialized() {
        ChannelView view = getView();
        if (view == null || channel == null) return;
        forgetPages();
        view.clear();
        view.showProgressBar(true);
        load(groups(channel.channelId), groups -> {
            for (MediaGroup group : groups) onPage(group, VideoGroup.ACTION_APPEND);
            view.showProgressBar(false);
        }, error -> {
            view.showProgressBar(false);
            failed(error);
        });
    }

    @Override public void onFinish() {
        channel = null;
        forgetPages();
    }

    @Override protected void deliver(VideoGroup group) {
        ChannelView view = getView();
        if (view != null) view.update(group);
    }
}
