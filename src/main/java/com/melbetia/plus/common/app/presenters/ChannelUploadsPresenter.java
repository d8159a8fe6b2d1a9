package com.melbetia.plus.common.app.presenters;

import android.content.Context;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.melbetia.plus.common.app.views.ChannelUploadsView;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;

/** A channel's uploads, newest first, paged. */
public final class ChannelUploadsPresenter extends ChannelPresenter {
    public static ChannelUploadsPresenter instance(Context context) {
        return instance(context, ChannelUploadsPresenter.class);
    }

    @Override protected Class<?> viewType() {
        return ChannelUploadsView.class;
    }

    @Override protected Observable<List<MediaGroup>> groups(String channelId) {
        return content().getChannelUploadsObserve(channelId).map(Collections::singletonList);
    }
}
