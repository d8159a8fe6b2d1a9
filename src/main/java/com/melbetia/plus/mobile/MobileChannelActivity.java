/*
 * Shows a channel's videos on the shared video-list screen. It binds itself to the
 * ChannelPresenter singleton, sets the heading from the presenter's current channel, and then
 * signals that the view is ready. On destroy it detaches itself and, only on a real close, tells
 * the presenter the screen has finished.
 */
package com.melbetia.plus.mobile;

import android.os.Bundle;

import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.presenters.ChannelPresenter;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.ChannelView;

public final class MobileChannelActivity extends MobileVideoListActivity implements ChannelView {
    private ChannelPresenter presenter;

    @Override
    protected VideoGroupPresenter videoPresenter() {
        // Null until onCreate assigns it.
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = ChannelPresenter.instance(this);
        presenter.setView(this);
        Video channel = presenter.getChannel();
        // Uses the author, then the title if the author is null, and "Channel" when there is no
        // channel. For example, a channel with a null author shows its title.
        heading.setText(channel != null ? channel.author != null ? channel.author : channel.getTitle() : "Channel");
        // Called after setView() and the heading, so the presenter starts with a bound view.
        presenter.onViewInitialized();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // isFinishing() separates a real close from a recreation such as a rotation.
            // onFinish() runs only for a real close, while onViewDestroyed() runs in both cases.
            if (isFinishing()) {
                presenter.onFinish();
            }
            presenter.onViewDestroyed();
        }
        super.onDestroy();
    }
}
