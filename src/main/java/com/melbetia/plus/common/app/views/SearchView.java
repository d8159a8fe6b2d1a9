/*
 * The search screen as a presenter drives it: results arrive group by group through updateSearch,
 * clearSearch empties them before a new query, and a tag provider supplies the search tags.
 */
package com.melbetia.plus.common.app.views;

import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.search.MediaServiceSearchTagProvider;
import com.melbetia.plus.common.app.models.search.vineyard.Tag;

public interface SearchView {
    void updateSearch(VideoGroup group);
    void clearSearch();
    void clearSearchTags();
    void removeSearchTag(Tag tag);
    void setTagsProvider(MediaServiceSearchTagProvider provider);
    /** Submits a non-empty query; otherwise only focuses the search field. */
    void startSearch(String initialQuery);
    String getSearchText();
    void startVoiceRecognition();
    /**
     * SearchPresenter hides this on both a loaded page and an error.
     */
    void showProgressBar(boolean show);
    void finishReally();
}
