/*
 * A phone-style browse screen that builds its whole view tree in code and serves as the BrowseView
 * of a shared BrowsePresenter. The presenter pushes sections and VideoGroup updates in. addSection
 * and removeSection keep the ordered section list and chip row in step, applyGroupUpdate merges
 * updates into the groups map, and renderFeed flattens the selected section's groups into
 * feedItems for a two-column RecyclerView. Scrolling near the end calls requestNextPage, which
 * hands the last loaded video to the presenter's onScrollEnd. onCreateView must run first because
 * buildScreen creates every view the other methods touch, and onDestroyView hands the presenter
 * back to the view it had before.
 */
package com.melbetia.plus.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melbetia.plus.common.app.models.data.BrowseSection;
import com.melbetia.plus.common.app.models.data.SettingsGroup;
import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.errors.ErrorFragmentData;
import com.melbetia.plus.common.app.presenters.BrowsePresenter;
import com.melbetia.plus.common.app.presenters.PlaybackPresenter;
import com.melbetia.plus.common.app.presenters.SearchPresenter;
import com.melbetia.plus.common.app.presenters.dialogs.AppUpdatePresenter;
import com.melbetia.plus.common.app.views.BrowseView;
import com.melbetia.plus.common.app.views.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Holds a single selection index, selectedSection, into sections. Most readers bound-check it
 * because it can be -1 before the first selection or point past an emptied list.
 */
public final class MobileHomeFragment extends Fragment implements BrowseView {
    /**
     * Palette shared by every builder below. BG also colours the status and navigation bars in
     * onCreateView.
     */
    private static final int BG = Color.WHITE;
    private static final int SURFACE = Color.rgb(248, 248, 248);
    private static final int TEXT = Color.rgb(24, 24, 27);
    private static final int MUTED = Color.rgb(104, 104, 112);
    private static final int ACCENT = Color.rgb(221, 0, 53);

    private BrowsePresenter presenter;
    /**
     * The view the presenter was attached to before this fragment took it over. onDestroyView
     * restores it, together with its context.
     */
    private BrowseView previousView;
    private View screen;
    private LinearLayout chips;
    private HorizontalScrollView musicFilters;
    private LinearLayout musicFilterItems;
    /**
     * Music-section filter: null means Discover (every group), -999 means the locally saved list,
     * and any other value is a group id. Selecting any section resets it to null.
     */
    private Integer selectedMusicGroup;
    private LinearLayout bottomBar;
    private LinearLayout feed;
    private RecyclerView videoList;
    private ScrollView scroll;
    private ProgressBar progress;
    private TextView state;
    /**
     * Kept in a field so that onDestroyView can remove the exact instance it added. A second
     * method reference would be a different object and would not match.
     */
    private final ViewTreeObserver.OnScrollChangedListener feedScroll =
            this::requestNextPageIfNeeded;
    private final List<BrowseSection> sections = new ArrayList<>();
    /**
     * Keyed by group id. Insertion order sets the order of groups in the feed and decides which
     * group's last video requestNextPage pages from.
     */
    private final Map<Integer, VideoGroup> groups = new LinkedHashMap<>();
    private final Map<Integer, VideoGroup> pagingGroups = new LinkedHashMap<>();
    /**
     * Flat adapter data of mixed types. A Video becomes a card, a VideoGroup becomes a Shorts
     * shelf, and anything else is shown as header text through String.valueOf.
     */
    private final List<Object> feedItems = new ArrayList<>();
    /**
     * -1 until a section is selected. While it is negative, renderFeed shows the loading text
     * instead of the empty message.
     */
    private int selectedSection = -1;
    /**
     * Makes onResume skip onViewResumed on the first resume, because onCreateView has already
     * called onViewInitialized.
     */
    private boolean firstResume = true;
    /**
     * Set by refreshCurrent and by showProgressBar. While true, refreshCurrent ignores further
     * taps.
     */
    private boolean loading;
    /**
     * elapsedRealtime of the last accepted manual refresh, used for the 1500 ms debounce in
     * refreshCurrent.
     */
    private long lastRefreshMs;
    /**
     * Together with lastPageRequestMs this suppresses a repeat page request for the same last
     * video within 2500 ms. Resetting both to 0 guarantees the next request passes, since the
     * wall-clock time is never within 2500 ms of 0.
     */
    private int lastPageVideoId;
    private long lastPageRequestMs;
    /**
     * True from onCreateView until onDestroyView. Posted UI work and paging check it so they never
     * touch views after teardown.
     */
    private boolean viewActive;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 5 dp is 13.75
     * + 0.5 = 14.25, which gives 14 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    private TextView label(CharSequence text, int sp, int color) {
        TextView view = new TextView(requireActivity());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The stroke width is always 1 dp, whatever the radius.
     */
    private GradientDrawable outlined(int fill, int radius, int stroke) {
        GradientDrawable drawable = shape(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * buildScreen runs before the presenter is attached because onViewInitialized may call
     * straight back into addSection or updateSection, which need chips, feed and videoList.
     * previousView is read before setView(this), otherwise it would capture this fragment.
     * viewActive is set first so that callbacks made during initialization are not dropped.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireActivity().getWindow().setStatusBarColor(BG);
        requireActivity().getWindow().setNavigationBarColor(BG);
        viewActive = true;
        buildScreen();
        presenter = BrowsePresenter.instance(requireActivity());
        previousView = presenter.getView();
        presenter.setView(this);
        presenter.onViewInitialized();
        return screen;
    }

    /**
     * Checks twice: once before posting and again when the action runs, because the fragment can
     * be detached or its view destroyed between the two. Activity.runOnUiThread runs the action at
     * once when already on the UI thread.
     */
    private void runOnUiThread(Runnable action) {
        if (!isAdded() || !viewActive) return;
        requireActivity().runOnUiThread(() -> {
            if (isAdded() && viewActive) action.run();
        });
    }


    /**
     * Stacks, top to bottom: top bar, section chips, music filters, then the ScrollView (state,
     * settings, error) and the RecyclerView, of which renderFeed shows only one, and finally the
     * bottom navigation. The progress bar is inserted at child index 2.
     */
    private void buildScreen() {
        LinearLayout root = new LinearLayout(requireActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);

        root.addView(buildTopBar(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

        HorizontalScrollView chipScroll = new HorizontalScrollView(requireActivity());
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(requireActivity());
        chips.setOrientation(LinearLayout.HORIZONTAL);
        pad(chips, 12, 5, 8, 9);
        chipScroll.addView(chips);
        root.addView(chipScroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        musicFilters = new HorizontalScrollView(requireActivity());
        musicFilterItems = new LinearLayout(requireActivity());
        musicFilterItems.setPadding(dp(12),0,dp(12),0);
        musicFilters.setHorizontalScrollBarEnabled(false);
        musicFilters.setVisibility(View.GONE);
        musicFilters.addView(musicFilterItems);
        root.addView(musicFilters,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));

        scroll = new ScrollView(requireActivity());
        // fillViewport stretches the single feed child to the viewport so short content such as
        // the state message fills the area.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        feed = new LinearLayout(requireActivity());
        feed.setOrientation(LinearLayout.VERTICAL);
        pad(feed, 0, 2, 0, 24);
        scroll.addView(feed);
        // Checks for paging when the finger lifts. Returning false lets the ScrollView still
        // handle the gesture.
        scroll.setOnTouchListener((touchedView, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) requestNextPageIfNeeded();
            return false;
        });
        scroll.getViewTreeObserver().addOnScrollChangedListener(feedScroll);
        // Height 0 with weight 1 gives this view all the leftover height. videoList gets the same
        // parameters, and they share the space only because one of them is always GONE.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        videoList = new RecyclerView(requireActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), 2);
        // In the Shorts section each Video takes one of the two columns, so two shorts share a
        // row. Headers, shelves, every item in other sections, and any position past feedItems
        // span both columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return !isShortsSection() || position >= feedItems.size() || !(feedItems.get(position) instanceof Video) ? 2 : 1;
            }
        });
        videoList.setLayoutManager(layoutManager);
        videoList.setItemAnimator(null);
        videoList.setVisibility(View.GONE);
        videoList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Only one view type exists: an empty FrameLayout whose contents onBindViewHolder
            // clears and rebuilds on every bind.
            @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                FrameLayout card = new FrameLayout(requireActivity());
                card.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                return new RecyclerView.ViewHolder(card) {};
            }
            @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                FrameLayout container = (FrameLayout) holder.itemView;
                container.removeAllViews();
                Object item = feedItems.get(position);
                if(item instanceof Video) {
                    if(isShortsSection()) {
                        // The short card is sized to a 9:16 portrait from half the list width
                        // minus 16 dp, with a 100 dp minimum. With a 1080 px list at density 3,
                        // the column is 540 - 48 = 492 px and the height is 492 * 16 / 9 = 874 px
                        // after integer division.
                        int columnWidth=Math.max(dp(100),videoList.getWidth()/2-dp(16));
                        View card=shortCard((Video)item);
                        FrameLayout.LayoutParams cardLayout = new FrameLayout.LayoutParams(MATCH_PARENT, columnWidth * 16 / 9);
                        cardLayout.setMargins(dp(6), dp(6), dp(6), dp(6));
                        container.addView(card, cardLayout);
                    } else {
                        container.addView(isMusicSection() ? musicCard((Video)item) : videoCard((Video)item));
                    }
                } else if (item instanceof VideoGroup) {
                container.addView(buildShortsShelf((VideoGroup) item));
                } else {
                    // Group titles, the "Music" label and the empty Saved hint all reach this
                    // branch as Strings.
                    TextView title=label(String.valueOf(item),20,TEXT);
                    title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
                    pad(title,14,20,14,10);
                    container.addView(title);
                }
            }
            @Override public int getItemCount() {return feedItems.size();}
        });
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because GridLayoutManager extends LinearLayoutManager. A page is
                // requested only while scrolling down with one of the last four items visible:
                // with 20 items, reaching position 16 triggers it.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (dy > 0 && manager.findLastVisibleItemPosition() >= feedItems.size() - 4) requestNextPage();
            }
        });
        root.addView(videoList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        state = label("Preparing your feed…", 15, MUTED);
        state.setGravity(Gravity.CENTER);
        progress = new ProgressBar(requireActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        feed.addView(state, new LinearLayout.LayoutParams(MATCH_PARENT, dp(96)));
        // At this point the root holds the top bar, chips, music filters, scroll and list. Index 2
        // therefore places the bar between the chip row and the music filter row.
        root.addView(progress, 2, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        bottomBar = new LinearLayout(requireActivity());
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setBackgroundColor(BG);
        pad(bottomBar,4,3,4,5);
        // The order of these calls matters: updateBottomSelection maps child index 0 to 3 onto
        // Home, Shorts, Subscriptions and Music.
        addNav("Home", R.drawable.phone_home);
        addNav("Shorts", R.drawable.phone_shorts);
        addNav("Subscriptions", R.drawable.phone_subscriptions);
        addNav("Music", R.drawable.phone_music);
        root.addView(bottomBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(66)));
        screen = root;
    }

    private View buildTopBar() {
        LinearLayout bar = new LinearLayout(requireActivity());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        pad(bar, 12, 7, 8, 5);

        ImageView logo = new ImageView(requireActivity());
        logo.setImageResource(R.mipmap.app_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setContentDescription("Melbetia+ home. Tap to refresh the current feed");
        // Tapping the logo reloads the current section through refreshCurrent and is subject to
        // its guards.
        logo.setOnClickListener(view -> refreshCurrent());
        bar.addView(logo, new LinearLayout.LayoutParams(dp(38), dp(38)));

        TextView title = label("Melbetia", 18, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(-.035f);
        bar.addView(title);
        TextView plus = label("+", 22, ACCENT);
        plus.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        bar.addView(plus);

        View spacer = new View(requireActivity());
        // Zero width with weight 1 pushes the action buttons and the avatar to the right edge.
        bar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(actionButton(R.drawable.phone_download, "Downloads", view ->
            startActivity(new Intent(requireActivity(), MobileDownloadsActivity.class))),
                new LinearLayout.LayoutParams(dp(44),dp(44)));
        bar.addView(actionButton(R.drawable.phone_search, "Search", view ->
                SearchPresenter.instance(requireActivity()).startSearch(null)),
                new LinearLayout.LayoutParams(dp(44), dp(44)));

        TextView avatar = label("M", 15, Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatar.setBackground(shape(ACCENT, 18));
        avatar.setContentDescription("Your profile");
        // Picks the first section, in list order, whose lowercased title contains any of these
        // words, and falls back to the first section.
        avatar.setOnClickListener(view -> selectNamedSection("account", "settings", "profile", "library"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(34), dp(34));
        params.leftMargin = dp(5);
        bar.addView(avatar, params);
        return bar;
    }

    private ImageButton actionButton(int drawable, String description, View.OnClickListener action) {
        ImageButton button = new ImageButton(requireActivity());
        button.setImageResource(drawable);
        button.setColorFilter(TEXT);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * setCompoundDrawablesWithIntrinsicBounds loads the icon at its natural size. The top drawable
     * is then read back, given 24 dp bounds, and set again through setCompoundDrawables, which
     * keeps the bounds it is given.
     */
    private void addNav(String name, int drawable) {
        TextView item = label(name, 11, MUTED);
        item.setGravity(Gravity.CENTER);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
        Drawable icon = item.getCompoundDrawables()[1];
        if (icon != null) icon.setBounds(0, 0, dp(24), dp(24));
        item.setCompoundDrawables(null, icon, null, null);
        item.setCompoundDrawableTintList(ColorStateList.valueOf(MUTED));
        item.setCompoundDrawablePadding(dp(2));
        item.setContentDescription(name);
        // The labels are matched literally, so they must stay the same as the names passed by
        // buildScreen.
        item.setOnClickListener(view -> {
            // Any name not matched above falls through to Music.
            if ("Home".equals(name)) selectSectionId(BrowsePresenter.HOME);
            else if ("Shorts".equals(name)) selectSectionId(BrowsePresenter.SHORTS);
            else if ("Subscriptions".equals(name)) selectSectionId(BrowsePresenter.SUBSCRIPTIONS);
            else selectSectionId(BrowsePresenter.MUSIC);
        });
        bottomBar.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }

    /**
     * Does nothing without a presenter or a valid selection, while loading, or within 1500 ms of
     * the last accepted refresh. Taps at 10000 ms and 11200 ms reload only once, because 1200 <
     * 1500. Existing groups stay on screen until the presenter sends updates.
     */
    private void refreshCurrent() {
        if(presenter==null||selectedSection<0||selectedSection>=sections.size())return;
        long now=SystemClock.elapsedRealtime();
        if(loading||now-lastRefreshMs<1500)return;
        lastRefreshMs=now;
        loading=true;
        showProgressBar(true);
        presenter.onSectionFocused(sections.get(selectedSection).getId());
    }

    /**
     * Sections are scanned in order and, for each one, the names in order. Titles "Home" and "My
     * Library" with the names above select index 1 through "library". With no sections the call
     * does nothing and has no fallback.
     */
    private void selectNamedSection(String... names) {
        if (sections.isEmpty()) return;
        for (int index = 0; index < sections.size(); index++) {
            String title = sections.get(index).getTitle();
            String lower = title == null ? "" : title.toLowerCase(Locale.US);
            for (String name : names) if (lower.contains(name)) {
                selectSection(index, true);
                return;
            }
        }
        selectSection(0, true);
    }

    /**
     * When no loaded section has the id, the presenter is asked to select it inline; the fragment
     * does not add it itself.
     */
    private void selectSectionId(int sectionId) {
        for (int index = 0; index < sections.size(); index++) {
            if (sections.get(index).getId() == sectionId) {
                selectSection(index, true);
                return;
            }
        }
        if (presenter != null) presenter.selectSectionInline(sectionId);
    }

    /**
     * Equal entries are removed first, so re-adding a section moves it instead of duplicating it.
     * A position outside 0..size appends, so position 7 on a list of 3 inserts at 3. The selection
     * stays on the section it was on, wherever that moves.
     */
    @Override public void addSection(int position, BrowseSection section) {
        if (section == null) return;
        BrowseSection selected = selectedSection >= 0 && selectedSection < sections.size()
                ? sections.get(selectedSection) : null;
        removeSection(section);
        int safe = position >= 0 && position <= sections.size() ? position : sections.size();
        sections.add(safe, section);
        // If the re-added section was the selected one, indexOf finds it at its new position, so
        // the chip highlight follows it.
        if (selected != null) selectedSection = sections.indexOf(selected);
        rebuildChips();
    }

    /**
     * Removal runs backwards so that removing an item does not skip its neighbour, and every equal
     * entry is removed. A removal before the selection moves it down with its section. On an
     * emptied list selectedSection becomes 0, which is out of range, so readers still bound-check
     * it.
     */
    @Override public void removeSection(BrowseSection section) {
        boolean removed = false;
        for (int index = sections.size() - 1; index >= 0; index--) {
            if (sections.get(index).equals(section)) {
                sections.remove(index);
                if (index < selectedSection) selectedSection--;
                removed = true;
            }
        }
        if (!removed) return;
        // Clamps a selection left past the end. With three sections, removing the selected last
        // one at index 2 leaves 2 >= 2, so the selection moves to 1.
        if (selectedSection >= sections.size()) selectedSection = Math.max(0, sections.size() - 1);
        rebuildChips();
    }

    /**
     * selectedSection is left as it is. With sections empty, the bound checks make isMusicSection
     * and isShortsSection false, and renderFeed shows the state message.
     */
    @Override public void removeAllSections() {
        pagingGroups.clear();
        sections.clear();
        groups.clear();
        chips.removeAllViews();
        renderFeed();
    }

    /**
     * Chips are recreated from scratch each time. Each click listener captures its own final
     * index, so a chip selects by position, which stays correct because every list change rebuilds
     * the row.
     */
    private void rebuildChips() {
        chips.removeAllViews();
        for (int index = 0; index < sections.size(); index++) {
            final int position = index;
            BrowseSection section = sections.get(index);
            boolean active = position == selectedSection;
            TextView chip = label(section.getTitle(), 14, active ? Color.WHITE : ACCENT);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            pad(chip, 15, 8, 15, 8);
            chip.setBackground(active ? shape(ACCENT, 20) : outlined(Color.WHITE, 20, ACCENT));
            chip.setOnClickListener(view -> selectSection(position, true));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48));
            params.rightMargin = dp(8);
            chips.addView(chip, params);
        }
        updateBottomSelection();
    }

    /**
     * Maps the selected section's lowercased title onto a tab by substring, in the order short,
     * subscription, music, otherwise Home. "Shorts" contains "short" and gives 1; a title with
     * none of the words highlights Home.
     */
    private void updateBottomSelection() {
        if (bottomBar == null || bottomBar.getChildCount() == 0) return;
        String title = selectedSection >= 0 && selectedSection < sections.size()
                ? sections.get(selectedSection).getTitle() : "";
        String sel=title==null?"":title.toLowerCase(Locale.US);
        int active=sel.contains("short")?1:sel.contains("subscription")?2:sel.contains("music")?3:0;
        for (int index = 0; index < bottomBar.getChildCount(); index++) {
            TextView item=(TextView) bottomBar.getChildAt(index);
            int color=index==active?ACCENT:MUTED;
            item.setSelected(index == active);
            item.setTextColor(color);
            item.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            item.setTypeface(Typeface.DEFAULT, index == active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Out-of-range positions are ignored. The music filter and groups are cleared before
     * renderFeed so the old section's videos never flash under the new chip, and the paging
     * debounce is reset before the presenter is asked to load. focusOnContent is not used.
     * presenter must already be set, which onCreateView ensures before any chip exists.
     */
    @Override public void selectSection(int position, boolean focusOnContent) {
        if (position < 0 || position >= sections.size()) return;
        selectedSection = position;
        selectedMusicGroup=null;
        pagingGroups.clear();
        rebuildChips();
        groups.clear();
        renderFeed();
        lastPageVideoId = 0;
        lastPageRequestMs = 0;
        presenter.onSectionFocused(sections.get(position).getId());
    }

    @Override public void updateSection(VideoGroup group) {
        if (group == null) return;
        applyGroupUpdate(group);
        renderFeed();
    }

    /**
     * Replaces the feed with a settings list and leaves groups untouched. The update and
     * crash-report rows are added only when the group has items, because the empty case returns
     * early.
     */
    @Override public void updateSection(SettingsGroup group) {
        videoList.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        feed.removeAllViews();
        TextView header = label(group.getTitle(), 28, TEXT);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        pad(header, 16, 18, 16, 16);
        feed.addView(header);
        if (group.getItems() == null || group.getItems().isEmpty()) {
            TextView empty = label("No settings available.", 15, MUTED);
            pad(empty, 16, 24, 16, 24);
            feed.addView(empty);
            return;
        }
        for (SettingsItem item : group.getItems()) {
            TextView row = label(item.title, 16, TEXT);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The left icon is chosen by the item title and the right one is always the chevron.
            // Both are resized to 24 dp by the loop below.
            row.setCompoundDrawablesWithIntrinsicBounds(
                    MobileIcons.settings(item.title), 0, R.drawable.phone_chevron, 0);
            Drawable[] drawables = row.getCompoundDrawables();
            for (Drawable drawable : drawables) if (drawable != null) drawable.setBounds(0, 0, dp(24), dp(24));
            row.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            row.setCompoundDrawableTintList(ColorStateList.valueOf(ACCENT));
            row.setCompoundDrawablePadding(dp(16));
            pad(row, 18, 15, 18, 15);
            row.setOnClickListener(view -> {
                if (item.onClick != null) item.onClick.run();
            });
            row.setBackground(shape(SURFACE, 14));
            row.setMinimumHeight(dp(64));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.setMargins(dp(12), dp(4), dp(12), dp(4));
            feed.addView(row, params);
        }

        TextView update = label("Check for app updates", 15, ACCENT);
        pad(update, 16, 16, 16, 16);
        update.setMinHeight(dp(48));
        update.setOnClickListener(view ->
                AppUpdatePresenter.instance(requireActivity()).start(true));
        feed.addView(update);
        TextView copy = label("Copy last crash report", 15, ACCENT);
        pad(copy,18,16,18,16);
        copy.setOnClickListener(view->MobileDiagnostics.copy(requireActivity()));
        feed.addView(copy,new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));
    }

    /**
     * The argument is not used; every group is cleared, whatever section is passed.
     */
    @Override public void clearSection(BrowseSection section) {
        groups.clear();
        renderFeed();
    }

    /**
     * Only position 0 is handled. The scroll is posted so it runs after the pending layout, and it
     * moves only the ScrollView, not videoList.
     */
    @Override public void selectSectionItem(int position) {
        if (scroll != null && position == 0) scroll.post(() -> scroll.scrollTo(0, 0));
    }

    @Override public void selectSectionItem(Video video) {
        if (video != null && presenter != null) presenter.onVideoItemSelected(video);
    }

    /**
     * Hides the list and shows the message and the retry button in the ScrollView, using default
     * texts when the error or its strings are empty. Retry runs the error's own action, or
     * refreshCurrent when there is no error object.
     */
    @Override public void showError(ErrorFragmentData error) {
        videoList.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        feed.removeAllViews();
        TextView message = label(error == null || TextUtils.isEmpty(error.getMessage())
                ? "Could not load this feed." : error.getMessage(), 16, TEXT);
        message.setGravity(Gravity.CENTER);
        pad(message, 32, 64, 32, 18);
        feed.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView retry = label(error == null || TextUtils.isEmpty(error.getActionText())
                ? "Try again" : error.getActionText(), 15, Color.BLACK);
        retry.setGravity(Gravity.CENTER);
        retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        retry.setBackground(shape(Color.WHITE, 18));
        retry.setOnClickListener(view -> {
            if (error != null) error.onAction();
            else refreshCurrent();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(132), dp(42));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        feed.addView(retry, params);
    }

    /**
     * Runs through the guarded runOnUiThread, so calls that arrive after onDestroyView are
     * dropped. The state text changes only while no groups are loaded: showing sets "Loading", and
     * hiding turns it into a tap-to-refresh message.
     */
    @Override public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            loading = show;
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && groups.isEmpty()) state.setText("Loading videos…");
            if (!show && groups.isEmpty()) {
                state.setText("No videos to show. Tap here to refresh.");
                state.setOnClickListener(view -> refreshCurrent());
            }
            if (show && groups.isEmpty() && progress.getParent() == null) feed.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        });
    }

    /**
     * focusOnContent and updateBadge are deliberate no-ops on this screen, and isEmpty reports
     * only whether any video group is held.
     */
    @Override public boolean isProgressBarShowing() {return progress.getVisibility() == View.VISIBLE;}
    @Override public void focusOnContent() {}
    @Override public boolean isEmpty() {return groups.isEmpty();}
    @Override public void updateBadge() {}

    /**
     * Rebuilds everything on each call. renderMusicFilters runs first because it may reset a
     * selectedMusicGroup whose group has disappeared, and that reset decides which branch follows.
     */
    private void renderFeed() {
        if (feed == null) return;
        renderMusicFilters();
        feed.removeAllViews();
        feedItems.clear();
        // -999 marks the locally saved music list
        if(groups.isEmpty()&&(!isMusicSection()||selectedMusicGroup==null||selectedMusicGroup!=-999)){
            videoList.setVisibility(View.GONE);scroll.setVisibility(View.VISIBLE);
            state.setText(loading||selectedSection<0?"Loading videos…":"No videos to show. Tap here to refresh.");
            // notifyDataSetChanged is still needed here because feedItems has just been cleared
            // and the list must drop its old rows.
            state.setOnClickListener(view->refreshCurrent());feed.addView(state,new LinearLayout.LayoutParams(MATCH_PARENT,dp(116)));videoList.getAdapter().notifyDataSetChanged();return;
        }
        scroll.setVisibility(View.GONE);videoList.setVisibility(View.VISIBLE);
        // The "Music" header is always the first music item. That is why a size of 1 below means
        // nothing else was added.
        if(isMusicSection())feedItems.add("Music");
        if(isMusicSection()&&selectedMusicGroup!=null&&selectedMusicGroup==-999){
            // Each stored value is parsed back with Video.fromString. Entries that fail to parse
            // or have no videoId are skipped silently, and they appear in the order of the map
            // returned by getAll, with no sorting here.
            for(Object raw:musicStore().getAll().values()){try{Video video=Video.fromString(String.valueOf(raw));if(video!=null&&!TextUtils.isEmpty(video.videoId))feedItems.add(video);}catch(RuntimeException ignored){}}
            if(feedItems.size()==1)feedItems.add("Save tracks from their ⋮ menu. Download them for offline listening.");
            videoList.getAdapter().notifyDataSetChanged();return;
        }
        for (VideoGroup group : groups.values()) {
            if (group != null && group.getVideos() != null && !group.getVideos().isEmpty()) {
                // With a specific music group chosen, every other group is skipped; Discover
                // (null) keeps them all.
                if(isMusicSection()&&selectedMusicGroup!=null&&!selectedMusicGroup.equals(group.getId()))continue;
                // The Shorts section flattens every group into single grid cells that pass
                // ShortsPolicy.allows, and drops group titles. Elsewhere, a Shorts group becomes
                // one horizontal shelf item, except in Music.
                if(isShortsSection()){for(Video video:group.getVideos())if(ShortsPolicy.allows(video))feedItems.add(video);}
                else if (group.isShorts() && !isMusicSection()) {
                    feedItems.add(group);
                } else {
                    // Regular groups add their title as a header only when it is non-empty,
                    // followed by all their videos.
                    if (!TextUtils.isEmpty(group.getTitle())) {
                        feedItems.add(group.getTitle());
                    }
                    feedItems.addAll(group.getVideos());
                }
            }
        }
        videoList.getAdapter().notifyDataSetChanged();
    }

    private boolean isMusicSection(){return selectedSection>=0&&selectedSection<sections.size()&&sections.get(selectedSection).getId()==BrowsePresenter.MUSIC;}
    private boolean isShortsSection(){return selectedSection>=0&&selectedSection<sections.size()&&sections.get(selectedSection).getId()==BrowsePresenter.SHORTS;}

    /**
     * The row is shown only in the music section. The chips are always, in order, Discover, Saved,
     * Shuffle pick and Downloads, followed by one chip for each group with a title and videos.
     */
    private void renderMusicFilters(){
        if(musicFilters==null)return;musicFilters.setVisibility(isMusicSection()?View.VISIBLE:View.GONE);musicFilterItems.removeAllViews();if(!isMusicSection())return;
        // A chosen group that is no longer in groups falls back to Discover. The Saved value -999
        // is exempt because it never exists as a key.
        if(selectedMusicGroup!=null&&selectedMusicGroup!=-999&&!groups.containsKey(selectedMusicGroup))selectedMusicGroup=null;
        musicFilter("Discover",null);musicFilter("Saved",-999);
        TextView shuffle=label("Shuffle pick",13,ACCENT);shuffle.setGravity(Gravity.CENTER);pad(shuffle,14,0,14,0);shuffle.setBackground(shape(SURFACE,20));musicFilterItems.addView(shuffle,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44)));
        // Picks from the rows currently rendered, so the shuffle follows the active filter. Videos
        // without a videoId (collections) are excluded, and a toast is shown when nothing is left.
        shuffle.setOnClickListener(view->{List<Video>loaded=new ArrayList<>();for(Object item:feedItems)if(item instanceof Video&&!TextUtils.isEmpty(((Video)item).videoId))loaded.add((Video)item);
            if(loaded.isEmpty())Toast.makeText(requireActivity(),"No tracks loaded yet",Toast.LENGTH_SHORT).show();else openVideo(loaded.get(new Random().nextInt(loaded.size())));});
        TextView saved=label("↓ Downloads",13,ACCENT);saved.setGravity(Gravity.CENTER);pad(saved,14,0,14,0);saved.setBackground(shape(SURFACE,20));musicFilterItems.addView(saved,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44)));
        saved.setOnClickListener(view->startActivity(new Intent(requireActivity(),MobileDownloadsActivity.class)));
        for(VideoGroup group:groups.values())if(group!=null&&!TextUtils.isEmpty(group.getTitle())&&group.getVideos()!=null&&!group.getVideos().isEmpty())musicFilter(group.getTitle(),group.getId());
    }

    /**
     * Objects.equals lets the null Discover chip match a null selection. A tap resets the paging
     * debounce, re-renders and scrolls to the top. Titles wider than 220 dp are cut with an
     * ellipsis.
     */
    private void musicFilter(String title,Integer id){boolean active=Objects.equals(id,selectedMusicGroup);TextView item=label(title,13,active?Color.WHITE:TEXT);item.setGravity(Gravity.CENTER);item.setSingleLine(true);item.setMaxWidth(dp(220));item.setEllipsize(TextUtils.TruncateAt.END);pad(item,14,0,14,0);item.setBackground(shape(active?ACCENT:SURFACE,20));item.setSelected(active);item.setOnClickListener(view->{selectedMusicGroup=id;lastPageRequestMs=0;lastPageVideoId=0;renderFeed();videoList.scrollToPosition(0);});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44));params.rightMargin=dp(8);musicFilterItems.addView(item,params);}

    /**
     * A music row with 72 dp art and an optional badge at the bottom right, then the title and
     * meta text, and Play and More buttons. An empty videoId marks a collection, which changes
     * only the Play description. Long-pressing the row opens the same actions as More.
     */
    private View musicCard(Video video){LinearLayout row=new LinearLayout(requireActivity());row.setGravity(Gravity.CENTER_VERTICAL);pad(row,12,8,8,8);row.setMinimumHeight(dp(88));FrameLayout art=new FrameLayout(requireActivity());art.setBackground(shape(SURFACE,12));art.setClipToOutline(true);ImageView image=new ImageView(requireActivity());image.setScaleType(ImageView.ScaleType.CENTER_CROP);art.addView(image,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));Glide.with(this).load(video.getCardImageUrl()).centerCrop().into(image);row.addView(art,new LinearLayout.LayoutParams(dp(72),dp(72)));
        if(!TextUtils.isEmpty(video.badge)){TextView badge=label(video.badge,10,Color.WHITE);badge.setBackground(shape(0xCC18181B,4));pad(badge,4,1,4,1);FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.RIGHT);params.setMargins(dp(4),dp(4),dp(4),dp(4));art.addView(badge,params);}
        LinearLayout text=new LinearLayout(requireActivity());text.setOrientation(LinearLayout.VERTICAL);pad(text,12,0,4,0);TextView title=label(video.getTitle(),15,TEXT);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);text.addView(title);TextView meta=label(video.getSecondTitle(),12,MUTED);meta.setMaxLines(2);meta.setEllipsize(TextUtils.TruncateAt.END);text.addView(meta);row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));ImageButton play=actionButton(R.drawable.phone_play,(TextUtils.isEmpty(video.videoId)?"Open collection ":"Play ")+video.getTitle(),view->openVideo(video));row.addView(play,new LinearLayout.LayoutParams(dp(48),dp(48)));ImageButton more=actionButton(android.R.drawable.ic_menu_more,"More actions for "+video.getTitle(),view->musicActions(video));row.addView(more,new LinearLayout.LayoutParams(dp(48),dp(48)));
        row.setOnClickListener(view->openVideo(video));row.setOnLongClickListener(view->{musicActions(video);return true;});return row;}

    /**
     * Saved tracks map videoId to Video.toString(), which renderFeed reads back through
     * Video.fromString.
     */
    private SharedPreferences musicStore(){return requireActivity().getSharedPreferences("saved_music",Context.MODE_PRIVATE);}

    /**
     * Items without a videoId skip the dialog and go straight to the presenter's long-click
     * handling. saved is computed when the dialog opens, and the item indexes 0 to 4 must match
     * the order of the labels.
     */
    private void musicActions(Video video){
        if(TextUtils.isEmpty(video.videoId)){presenter.onVideoItemLongClicked(video);return;}
        boolean saved=musicStore().contains(video.videoId);
        new AlertDialog.Builder(requireActivity(),android.R.style.Theme_Material_Light_Dialog_Alert).setTitle(video.getTitle()).setItems(new String[]{"Play",saved?"Remove from Saved":"Save to Music","Download audio / video","Share","More actions"},(dialog,which)->{
            // Saving is refused once the store holds 200 entries. renderFeed runs after both save
            // and remove so the Saved list and filter update at once. The Share item builds a
            // watch link from the videoId.
            if(which==0)openVideo(video); else if(which==1){if(saved)musicStore().edit().remove(video.videoId).apply();else if(musicStore().getAll().size()>=200)Toast.makeText(requireActivity(),"Saved Music is full (200 tracks). Remove a track first.",Toast.LENGTH_LONG).show();else musicStore().edit().putString(video.videoId,video.toString()).apply();renderFeed();}
            else if(which==2)MobileDownloads.download(requireActivity(),video); else if(which==3)startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,"https://www.youtube.com/watch?v="+video.videoId),"Share track")); else presenter.onVideoItemLongClicked(video);
        }).setNegativeButton("Cancel",null).show();
    }

    // Actions: sync changed items, replace all, remove items, remove by author, prepend, other append
    private void applyGroupUpdate(VideoGroup incoming) {
        int action = incoming.getAction();
        // Sync replaces, in place, each stored video that equals an incoming one, keeping its
        // position. It never adds new videos, and every group is rebuilt through copyGroup even
        // when nothing matched. setValue is allowed while iterating over entrySet.
        if (action == VideoGroup.ACTION_SYNC) {
            for (Map.Entry<Integer, VideoGroup> entry : groups.entrySet()) {
                List<Video> videos = new ArrayList<>(entry.getValue().getVideos());
                for (Video update : incoming.getVideos()) {
                    int index = videos.indexOf(update);
                    if (index >= 0) videos.set(index, update);
                }
                entry.setValue(copyGroup(entry.getValue(), videos));
            }
            return;
        }
        // Replace keeps only the incoming group, and only when it is non-empty, so an empty
        // replace leaves the feed empty.
        if (action == VideoGroup.ACTION_REPLACE) {
            pagingGroups.clear();
            pagingGroups.put(incoming.getId(), incoming);
            groups.clear();
            if (!incoming.getVideos().isEmpty()) groups.put(incoming.getId(), incoming);
            return;
        }
        // ACTION_REMOVE removes videos equal to an incoming one. ACTION_REMOVE_AUTHOR removes every
        // video whose non-empty author matches an incoming video's author. Groups left with no
        // videos are collected and removed after the loop, because removing during iteration would
        // throw ConcurrentModificationException.
        if (action == VideoGroup.ACTION_REMOVE || action == VideoGroup.ACTION_REMOVE_AUTHOR) {
            List<Integer> empty = new ArrayList<>();
            for (Map.Entry<Integer, VideoGroup> entry : groups.entrySet()) {
                List<Video> kept = new ArrayList<>();
                for (Video current : entry.getValue().getVideos()) {
                    boolean remove = false;
                    for (Video removing : incoming.getVideos()) {
                        // Stops at the first match. Removing by author "A" drops every video by
                        // "A" from every group, while videos with an empty author are never
                        // removed this way.
                        remove = action == VideoGroup.ACTION_REMOVE ? current.equals(removing)
                                : !TextUtils.isEmpty(current.getAuthor())
                                && TextUtils.equals(current.getAuthor(), removing.getAuthor());
                        if (remove) break;
                    }
                    if (!remove) kept.add(current);
                }
                if (kept.isEmpty()) empty.add(entry.getKey());
                else entry.setValue(copyGroup(entry.getValue(), kept));
            }
            for (Integer key : empty) groups.remove(key);
            return;
        }

        // Every other action lands here. A group id not yet present is stored as received, and an
        // existing one is merged.
        VideoGroup existing = groups.get(incoming.getId());
        pagingGroups.put(incoming.getId(), incoming);
        if (existing == null) {
            groups.put(incoming.getId(), incoming);
            return;
        }
        List<Video> videos = new ArrayList<>();
        // Prepend does not de-duplicate, but append does, using equals. With existing [a, b] and
        // incoming [b, c], append gives [a, b, c] while prepend gives [b, c, a, b].
        if (action == VideoGroup.ACTION_PREPEND) {
            videos.addAll(incoming.getVideos());
            videos.addAll(existing.getVideos());
        } else {
            videos.addAll(existing.getVideos());
            for (Video update : incoming.getVideos()) if (!videos.contains(update)) videos.add(update);
        }
        // The merged group takes its title and type from the incoming group, not from the existing
        // one.
        groups.put(incoming.getId(), copyGroup(incoming, videos));
    }

    /**
     * Carries the source's section, position, id, title and type onto a new group built from the
     * given list.
     */
    private VideoGroup copyGroup(VideoGroup source, List<Video> videos) {
        VideoGroup copy = VideoGroup.from(videos, source.getSection(), source.getPosition());
        copy.setId(source.getId());
        copy.setTitle(source.getTitle());
        copy.setType(source.getType());
        return copy;
    }

    /**
     * ScrollView path for paging. It requests when the content bottom is within 480 dp of the
     * visible bottom. With a content bottom of 5000 px, height 1800 and scrollY 2000, 1200 px
     * remain, which is under 1440 px (480 dp at density 3), so a page is requested.
     */
    private void requestNextPageIfNeeded() {
        if (isAdded() && viewActive && scroll != null && feed != null && presenter != null && !groups.isEmpty()) {
            View content = scroll.getChildAt(0);
            if (content == null || content.getBottom() - (scroll.getHeight() + scroll.getScrollY()) > dp(480)) return;
            requestNextPage();
        }
    }

    /**
     * Skipped while the presenter has pending actions. last ends as the final video of the last
     * non-empty group in map order, honouring the music filter, and a repeat for that same video
     * within 2500 ms is dropped.
     */
    private void requestNextPage() {
        if (!isAdded() || !viewActive || presenter == null || presenter.hasPendingActions()) return;
        Video last = null;
        for (VideoGroup group : groups.values()) {
            if(isMusicSection()&&selectedMusicGroup!=null&&!selectedMusicGroup.equals(group.getId()))continue;
            if (group != null && !group.getVideos().isEmpty()) last = group.getVideos().get(group.getVideos().size() - 1);
        }
        if (last == null) return;
        long now = System.currentTimeMillis();
        if (last.getId() == lastPageVideoId && now - lastPageRequestMs < 2500) return;
        lastPageVideoId = last.getId();
        lastPageRequestMs = now;
        presenter.onScrollEnd(last);
    }

    private View videoCard(Video video) {
        LinearLayout card = new LinearLayout(requireActivity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);
        FrameLayout thumbnail = new FrameLayout(requireActivity());
        thumbnail.setBackground(shape(SURFACE, 14));
        thumbnail.setClipToOutline(true);
        ImageView image = new ImageView(requireActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.rgb(35, 35, 35));
        Glide.with(this).load(video.getCardImageUrl()).centerCrop().into(image);
        thumbnail.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A live video always shows "LIVE" in red, replacing any other badge text.
        String badge = video.isLive ? "LIVE" : video.badge;
        if (!TextUtils.isEmpty(badge)) {
            TextView pill = label(badge, 11, Color.WHITE);
            pill.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            pill.setGravity(Gravity.CENTER);
            pad(pill, 6, 3, 6, 3);
            pill.setBackground(shape(video.isLive ? Color.rgb(210, 25, 45) : Color.argb(220, 10, 10, 10), 4));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(24), Gravity.BOTTOM | Gravity.END);
            params.setMargins(0, 0, dp(8), dp(7));
            thumbnail.addView(pill, params);
        }
        if (video.percentWatched > 0 && video.percentWatched < 100) {
            View track = new View(requireActivity());
            track.setBackgroundColor(Color.rgb(80, 80, 80));
            thumbnail.addView(track, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.BOTTOM));
            View watched = new View(requireActivity());
            watched.setBackgroundColor(ACCENT);
            // The watched bar is a share of the full screen width. At 40% on a 1080 px screen it
            // is 432 px wide.
            int progressWidth = (int) (getResources().getDisplayMetrics().widthPixels
                    * Math.min(100, video.percentWatched) / 100f);
            thumbnail.addView(watched, new FrameLayout.LayoutParams(progressWidth, dp(3), Gravity.BOTTOM));
        }

        card.setPadding(dp(12), dp(8), dp(12), 0);
        // The thumbnail is 16:9 across the screen width minus the card's 24 dp side padding. At
        // 1080 px and density 3 that is (1080 - 72) * 9 / 16 = 567 px.
        int cardHeight = (int) ((getResources().getDisplayMetrics().widthPixels - dp(24)) * 9f / 16f);
        card.addView(thumbnail, new LinearLayout.LayoutParams(MATCH_PARENT, cardHeight));

        LinearLayout meta = new LinearLayout(requireActivity());
        meta.setGravity(Gravity.TOP);
        pad(meta, 12, 12, 8, 18);
        TextView avatar = label(authorInitial(video), 14, Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatar.setBackground(shape(avatarColor(video), 21));
        meta.addView(avatar, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout text = new LinearLayout(requireActivity());
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = label(TextUtils.isEmpty(video.getTitle()) ? "Untitled video" : video.getTitle(), 16, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        TextView subtitle = label(video.getSecondTitle() == null ? "" : video.getSecondTitle().toString(), 13, MUTED);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        text.addView(subtitle);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12);
        meta.addView(text, textParams);
        ImageButton more = actionButton(android.R.drawable.ic_menu_more,
                "More actions for " + title.getText(), view -> presenter.onVideoItemLongClicked(video));
        meta.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        card.addView(meta);
        card.setContentDescription("Play " + title.getText());
        card.setOnClickListener(view -> openVideo(video));
        card.setOnLongClickListener(view -> {
            presenter.onVideoItemLongClicked(video);
            return true;
        });
        return card;
    }

    /**
     * A titled header ("Shorts" when the title is empty) above a horizontal row of at most the
     * group's first 12 videos.
     */
    private View buildShortsShelf(VideoGroup group) {
        LinearLayout shelf = new LinearLayout(requireActivity());
        shelf.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(requireActivity());
        header.setGravity(Gravity.CENTER_VERTICAL);
        pad(header, 14, 22, 12, 10);
        ImageView icon = new ImageView(requireActivity());
        icon.setImageResource(R.drawable.phone_shorts);
        icon.setColorFilter(ACCENT);
        header.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = label(TextUtils.isEmpty(group.getTitle()) ? "Shorts" : group.getTitle(), 21, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(7);
        header.addView(title, titleParams);
        shelf.addView(header);
        HorizontalScrollView scroller = new HorizontalScrollView(requireActivity());
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(requireActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        pad(row, 12, 0, 4, 14);
        for (Video video : group.getVideos().subList(0, Math.min(12, group.getVideos().size()))) {
            row.addView(shortCard(video));
        }
        scroller.addView(row);
        shelf.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(286)));
        return shelf;
    }

    /**
     * A dark card with the image and a 110 dp bottom gradient behind the white title so the text
     * stays readable. The fixed 158 x 272 dp parameters apply in shelves; in the Shorts grid,
     * onBindViewHolder adds the card with its own FrameLayout parameters instead.
     */
    private View shortCard(Video video) {
        FrameLayout card = new FrameLayout(requireActivity());
        card.setBackground(shape(Color.rgb(35, 35, 35), 14));
        card.setClipToOutline(true);
        ImageView image = new ImageView(requireActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(this).load(video.getCardImageUrl()).centerCrop().into(image);
        card.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(requireActivity());
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(225, 0, 0, 0)}));
        card.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, dp(110), Gravity.BOTTOM));
        TextView title = label(TextUtils.isEmpty(video.getTitle()) ? "Short video" : video.getTitle(), 14, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        pad(title, 9, 8, 9, 10);
        card.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        ImageButton menu = actionButton(R.drawable.phone_more, "Options for " + title.getText(),
                view -> presenter.onVideoItemLongClicked(video));
        menu.setColorFilter(Color.WHITE);
        menu.setBackground(shape(Color.argb(140, 0, 0, 0), 24));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        menuParams.setMargins(dp(4), dp(4), dp(4), dp(4));
        card.addView(menu, menuParams);
        card.setFocusable(true);
        card.setContentDescription("Play Short " + title.getText());
        card.setOnClickListener(view -> openVideo(video));
        card.setOnLongClickListener(view -> {
            presenter.onVideoItemLongClicked(video);
            return true;
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(158), dp(272));
        params.rightMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Inside MobilePlaybackActivity, a video with an id plays in place after expanding the mini
     * player. Anything else, such as collections or other hosts, goes to the browse presenter as a
     * selection followed by a click.
     */
    private void openVideo(Video video) {
        Activity host = requireActivity();
        if (host instanceof MobilePlaybackActivity && !TextUtils.isEmpty(video.videoId)) {
            ((MobilePlaybackActivity) host).expandMiniPlayer();
            PlaybackPresenter.instance(host).openVideo(video);
        } else {
            presenter.onVideoItemSelected(video);
            presenter.onVideoItemClicked(video);
        }
    }

    /**
     * The author's first character in upper case, or "M" when there is no author.
     */
    private String authorInitial(Video video) {
        String author = video.getAuthor();
        return TextUtils.isEmpty(author) ? "M" : author.substring(0, 1).toUpperCase(Locale.US);
    }

    /**
     * The same author always gets the same colour. The remainder of a negative hash lies between
     * -4 and 0, so Math.abs keeps the index in 0 to 4; a hash of -7 gives -2, index 2, the teal
     * entry.
     */
    private int avatarColor(Video video) {
        int hash = video.getAuthor() == null ? video.hashCode() : video.getAuthor().hashCode();
        int[][] colors = new int[][]{{26,115,232},{142,68,173},{0,137,123},{230,81,0},{194,24,91}};
        int[] color = colors[Math.abs(hash % colors.length)];
        return Color.rgb(color[0], color[1], color[2]);
    }

    /**
     * Another view may have taken the presenter while this one was paused, so the context and view
     * are set again on every resume. onViewResumed is skipped the first time because
     * onViewInitialized has already covered it.
     */
    @Override public void onResume() {
        super.onResume();
        ViewManager.instance(requireActivity()).addTop(requireActivity());
        if (presenter != null) {
            presenter.setContext(requireActivity());
            presenter.setView(this);
            if (!firstResume) presenter.onViewResumed();
        }
        firstResume = false;
    }
    @Override public void onPause() { if (presenter != null) presenter.onViewPaused(); super.onPause(); }
    /**
     * viewActive goes false first so any action still posted through runOnUiThread becomes a
     * no-op. The presenter is handed back only if it still points at this fragment. The restored
     * context is the previous view itself when it is a Context, or its activity when it is an
     * attached Fragment.
     */
    @Override public void onDestroyView() {
        viewActive = false;
        if (scroll != null) {
            scroll.setOnTouchListener(null);
            // Removing a listener from a ViewTreeObserver that is no longer alive throws
            // IllegalStateException, hence the isAlive check.
            if (scroll.getViewTreeObserver().isAlive()) scroll.getViewTreeObserver().removeOnScrollChangedListener(feedScroll);
        }
        if (videoList != null) videoList.clearOnScrollListeners();
        if (presenter != null && presenter.getView() == this) {
            presenter.onViewDestroyed();
            if (previousView != null) {
                if (previousView instanceof Context) presenter.setContext((Context) previousView);
                else if (previousView instanceof Fragment && ((Fragment) previousView).getActivity() != null) {
                    presenter.setContext(((Fragment) previousView).requireActivity());
                }
                presenter.setView(previousView);
            }
        }
        super.onDestroyView();
    }
}
