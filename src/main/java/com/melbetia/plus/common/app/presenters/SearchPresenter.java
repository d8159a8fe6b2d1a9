/*
 * Opens the search screen and hands it a query given before that screen exists, then runs each
 * submitted query as a fresh load whose pages replace the shown results. startSearch keeps the
 * query in pendingQuery and starts the view. onViewInitialized passes the query on once the view
 * is ready and then clears it, so a query is used at most once. Loaded groups reach the view
 * through deliver.
 */
package com.melbetia.plus.common.app.presenters;

import android.content.Context;

import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.SearchView;
import com.melbetia.plus.common.app.views.ViewManager;

/** Search: opens the search screen and pages the results of its queries. */
public final class SearchPresenter extends BasePresenter<SearchView> implements VideoGroupPresenter {
    private String pendingQuery;

    public static SearchPresenter instance(Context context) {
        return instance(context, SearchPresenter.class);
    }

    /** Opens the search screen with query; a null query focuses the search field. */
    public void startSearch(String query) {
        // The view is not created yet at this point, so the query waits in a field instead of
        // going to the view directly.
        pendingQuery = query;
        ViewManager.instance(getContext()).startView(SearchView.class);
    }

    @Override public void onViewInitialized() {
        SearchView view = getView();
        if (view != null) {
            view.showProgressBar(false);
            view.startSearch(pendingQuery);
        }
        // Cleared even when no view is attached, so a later opening of the screen does not rerun
        // an old query.
        pendingQuery = null;
    }

    public void onSearch(String query) {
        SearchView view = getView();
        if (view == null) return;
        // Earlier loads are stopped and pages dropped before the new query starts, so results of a
        // previous query are not mixed into this one.
        cancelLoads();
        forgetPages();
        view.clearSearch();
        view.showProgressBar(true);
        // The first page uses ACTION_REPLACE, and the progress bar is hidden on both success and
        // error; both lambdas use the view read at the start of onSearch.
        load(content().getSearchObserve(query), page -> {
            onPage(page, VideoGroup.ACTION_REPLACE);
            view.showProgressBar(false);
        }, error -> {
            view.showProgressBar(false);
            failed(error);
        });
    }

    @Override protected void deliver(VideoGroup group) {
        SearchView view = getView();
        if (view != null) view.updateSearch(group);
    }
}
