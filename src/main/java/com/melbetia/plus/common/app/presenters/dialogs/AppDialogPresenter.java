package com.melbetia.plus.common.app.presenters.dialogs;

import android.content.Context;

import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.presenters.BasePresenter;
import com.melbetia.plus.common.app.views.AppDialogView;
import com.melbetia.plus.common.app.views.ViewManager;

import java.util.List;

/** Holds a titled list of options and opens the AppDialogView that shows it. */
public final class AppDialogPresenter extends BasePresenter<AppDialogView> {
    private String title;
    private Video video;
    private List<SettingsItem> items;

    public static AppDialogPresenter instance(Context context) {
        return instance(context, AppDialogPresenter.class);
    }

    /** video is the item the options are about, or null. */
    public void showDialog(String title, Video video, List<SettingsItem> items) {
        this.title = title;
        this.video = video;
        this.items = items;
        ViewManager.instance(getContext()).startView(AppDialogView.class);
    }

    public String getTitle() { return title; }
    public Video getVideo() { return video; }
    public List<SettingsItem> getItems() { return items; }
}
