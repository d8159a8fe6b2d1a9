package com.melbetia.plus.common.app.presenters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.liskovsoft.mediaserviceinterfaces.ContentService;
import com.liskovsoft.mediaserviceinterfaces.data.MediaGroup;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.presenters.dialogs.AppDialogPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * A presenter per application that drives one view at a time. Loads run on a background thread
 * and report on the main thread. The card actions of the VideoGroupPresenter views are here:
 * a click plays a video or opens a channel, a long click opens the video menu, and the end of the
 * list asks for the next page of the group that holds the last card.
 */
public abstract class BasePresenter<V> {
    private static final Map<Class<?>, BasePresenter<?>> instances = new HashMap<>();
    private static final Scheduler MAIN = Schedulers.from(
            command -> new Handler(Looper.getMainLooper()).post(command));
    private Context application;
    private WeakReference<Context> context = new WeakReference<>(null);
    private WeakReference<V> view = new WeakReference<>(null);
    private final CompositeDisposable loads = new CompositeDisposable();
    /** The newest page of each group, by group id, for paging. */
    private final Map<Integer, MediaGroup> pages = new HashMap<>();

    /** The presenter of this type for the context's application, bound to that context. */
    protected static synchronized <P extends BasePresenter<?>> P instance(Context context, Class<P> type) {
        BasePresenter<?> presenter = instances.get(type);
        if (presenter == null || presenter.application != context.getApplicationContext()) {
            try {
                presenter = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            presenter.application = context.getApplicationContext();
            instances.put(type, presenter);
        }
        presenter.setContext(context);
        return type.cast(presenter);
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    /** The context last set while it is alive, else the application. */
    protected Context getContext() {
        Context current = context.get();
        return current == null || current instanceof Activity && ((Activity) current).isDestroyed() ? application : current;
    }

    public void setView(V view) {
        this.view = new WeakReference<>(view);
    }

    public V getView() {
        return view.get();
    }

    public void onViewInitialized() {
    }

    /** Stops the loads the view was waiting for and lets it go. */
    public void onViewDestroyed() {
        cancelLoads();
        view.clear();
    }

    public void onViewResumed() {
    }

    public void onViewPaused() {
    }

    public void onFinish() {
    }

    protected static ContentService content() {
        return YouTubeServiceManager.instance().getContentService();
    }

    /** Runs source in the background and hands its first result or error to the main thread. */
    protected <T> void load(Observable<T> source, Consumer<T> result, Consumer<Throwable> error) {
        Disposable[] disposable = new Disposable[1];
        disposable[0] = source.take(1).subscribeOn(Schedulers.io()).observeOn(MAIN)
                .doFinally(() -> loads.delete(disposable[0])).subscribe(result, error);
        loads.add(disposable[0]);
    }

    protected void cancelLoads() {
        loads.clear();
    }

    protected void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void failed(Throwable error) {
        toast("Could not load: " + error.getMessage());
    }

    public boolean hasPendingActions() {
        return loads.size() > 0;
    }

    public void onVideoItemSelected(Video item) {
    }

    public void onVideoItemClicked(Video item) {
        if (!TextUtils.isEmpty(item.videoId)) PlaybackPresenter.instance(getContext()).openVideo(item);
        else if (!TextUtils.isEmpty(item.channelId)) ChannelPresenter.instance(getContext()).openChannel(item);
    }

    /** The video menu: where the card's channel leads. The dialog adds the download itself. */
    public void onVideoItemLongClicked(Video item) {
        List<SettingsItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(item.channelId)) {
            items.add(new SettingsItem("Open channel", () -> ChannelPresenter.instance(getContext()).openChannel(item)));
            items.add(new SettingsItem("Channel uploads", () -> ChannelUploadsPresenter.instance(getContext()).openChannel(item)));
        }
        AppDialogPresenter.instance(getContext()).showDialog(item.getTitle(), item, items);
    }

    /** Keeps page as the newest of its group and gives it to the view unless it is empty. */
    protected void onPage(MediaGroup page, int action) {
        pages.put(page.getId(), page);
        if (page.getMediaItems().isEmpty()) return;
        VideoGroup group = VideoGroup.from(page);
        group.setAction(action);
        deliver(group);
    }

    protected void forgetPages() {
        pages.clear();
    }

    /** Asks for the page after the newest one of the group that holds last. */
    public void onScrollEnd(Video last) {
        MediaGroup page = last == null || last.getGroup() == null ? null : pages.get(last.getGroup().getId());
        if (hasPendingActions() || page == null || page.getNextPageKey() == null) return;
        load(Observable.fromCallable(() -> content().continueGroup(page)), next -> onPage(next, VideoGroup.ACTION_APPEND), this::failed);
    }

    /** Shows a group in the view; overridden by the presenters that page. */
    protected void deliver(VideoGroup group) {
    }
}
