/*
 * Shows one channel's uploads in the shared video list, with a ChannelUploadsPresenter as the
 * list's presenter. The heading is the channel's author, else its title, else "Uploads" when no
 * channel is set.
 */
package com.melbetia.plus.mobile;

import android.os.Bundle;

import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.presenters.ChannelUploadsPresenter;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.ChannelUploadsView;

public final class MobileUploadsActivity extends MobileVideoListActivity implements ChannelUploadsView {
    private ChannelUploadsPresenter presenter;
    @Override protected VideoGroupPresenter videoPresenter() { return presenter; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = ChannelUploadsPresenter.instance(this);
        presenter.setView(this);
        Video channel = presenter.getChannel();
        heading.setText(channel == null ? "Uploads" : channel.author != null ? channel.author : channel.getTitle());
        presenter.onViewInitialized();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // onFinish runs only when the activity is really finishing, not when it is recreated
            // after a configuration change.
            if (isFinishing()) presenter.onFinish();
            presenter.onViewDestroyed();
        }
        super.onDestroy();
    }
}
