package com.melbetia.plus.common.app.presenters;

import android.content.Context;

import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.views.AddDeviceView;

/** Pairing with another device: shows the code to enter there. */
public final class AddDevicePresenter extends BasePresenter<AddDeviceView> {
    public static AddDevicePresenter instance(Context context) {
        return instance(context, AddDevicePresenter.class);
    }

    @Override public void onViewInitialized() {
        load(YouTubeServiceManager.instance().getRemoteControlService().getPairingCodeObserve(), code -> {
            AddDeviceView view = getView();
            if (view != null) view.showCode(code);
        }, this::failed);
    }

    /** "Done". */
    public void onActionClicked() {
        AddDeviceView view = getView();
        if (view != null) view.close();
    }
}
