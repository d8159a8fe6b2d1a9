package com.melbetia.plus.common.app.presenters;

import android.content.Context;
import android.net.Uri;

import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.melbetia.plus.common.app.models.data.BrowseSection;
import com.melbetia.plus.common.app.models.data.SettingsGroup;
import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.errors.ErrorFragmentData;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.presenters.service.SidebarService;
import com.melbetia.plus.common.app.views.AddDeviceView;
import com.melbetia.plus.common.app.views.BrowseView;
import com.melbetia.plus.common.app.views.SignInView;
import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.app.views.WebBrowserView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;

/** The home screen's sections, each loaded from the video service when focused. */
public final class BrowsePresenter extends BasePresenter<BrowseView> implements VideoGroupPresenter {
    public static final int HOME = 0;
    public static final int SUBSCRIPTIONS = 4;
    public static final int MUSIC = 5;
    public static final int SHORTS = 15;
    /** Always shown, after the sections the sidebar settings enable. */
    public static final int SETTINGS = 1000;
    private static final int[] SECTIONS = {HOME, SHORTS, SUBSCRIPTIONS, MUSIC};
    /** How many sections the view holds. */
    private int sectionCount;

    public static BrowsePresenter instance(Context context) {
        return instance(context, BrowsePresenter.class);
    }

    private static String title(int sectionId) {
        switch (sectionId) {
            case HOME: return "Home";
            case SHORTS: return "Shorts";
            case SUBSCRIPTIONS: return "Subscriptions";
            case MUSIC: return "Music";
            case SETTINGS: return "Settings";
            default: return null;
        }
    }

    /** Adds the enabled sections and selects the first. */
    @Override public void onViewInitialized() {
        BrowseView view = getView();
        if (view == null) return;
        view.removeAllSections();
        SidebarService sidebar = SidebarService.instance(getContext());
        sectionCount = 0;
        for (int id : SECTIONS) if (sidebar.isSectionEnabled(id)) view.addSection(sectionCount++, new BrowseSection(id, title(id)));
        view.addSection(sectionCount++, new BrowseSection(SETTINGS, title(SETTINGS)));
        view.selectSection(0, false);
    }

    /** Opens a section that has no chip by adding its chip after the others. */
    public void selectSectionInline(int sectionId) {
        BrowseView view = getView();
        if (view == null || title(sectionId) == null) return;
        view.addSection(sectionCount, new BrowseSection(sectionId, title(sectionId)));
        view.selectSection(sectionCount++, true);
    }

    /** Loads the section again: its first group replaces the feed, the others follow. */
    public void onSectionFocused(int sectionId) {
        BrowseView view = getView();
        Observable<List<MediaGroup>> source = groups(sectionId);
        if (view == null) return;
        cancelLoads();
        forgetPages();
        if (source == null) {
            if (sectionId == SETTINGS) view.updateSection(settings());
            view.showProgressBar(false);
            return;
        }
        view.showProgressBar(true);
        load(source, groups -> {
            if (groups.isEmpty()) view.clearSection(null);
            for (int i = 0; i < groups.size(); i++) onPage(groups.get(i), i == 0 ? VideoGroup.ACTION_REPLACE : VideoGroup.ACTION_APPEND);
            view.showProgressBar(false);
        }, error -> {
            view.showProgressBar(false);
            view.showError(new ErrorFragmentData("Could not load this feed. " + error.getMessage(), "Try again",
                    () -> onSectionFocused(sectionId)));
        });
    }

    private static Observable<List<MediaGroup>> groups(int sectionId) {
        switch (sectionId) {
            case HOME: return content().getHomeObserve();
            case SHORTS: return content().getShortsObserve().map(Collections::singletonList);
            case SUBSCRIPTIONS: return content().getSubscriptionsObserve().map(Collections::singletonList);
            case MUSIC: return content().getMusicObserve();
            default: return null;
        }
    }

    /** The screens that have no other way in. */
    private SettingsGroup settings() {
        return new SettingsGroup("Settings", Arrays.asList(
                new SettingsItem("Sign in", () -> ViewManager.instance(getContext()).startView(SignInView.class)),
                new SettingsItem("Connect a device", () -> ViewManager.instance(getContext()).startView(AddDeviceView.class)),
                new SettingsItem("Web browser", () -> ViewManager.instance(getContext()).startView(WebBrowserView.class,
                        Uri.parse(System.getProperty("melbetia.browser.url", "https://www.youtube.com/"))))));
    }

    @Override protected void deliver(VideoGroup group) {
        BrowseView view = getView();
        if (view != null) view.updateSection(group);
    }
}
