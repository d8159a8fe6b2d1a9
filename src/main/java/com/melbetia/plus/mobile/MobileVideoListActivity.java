/*
 * Base screen that builds its layout in code and lists videos grouped by id in a RecyclerView.
 * Subclasses supply the presenter through videoPresenter(), and the presenter pushes data through
 * update, clear, showProgressBar and setPosition, each posted to the UI thread. groups holds each
 * group's videos, sources holds the latest VideoGroup per id for its title, and rows is the flat
 * list of header strings and Video objects that the adapter reads. Scrolling near the end asks the
 * presenter for the next page, and card clicks go back to the presenter.
 */
package com.melbetia.plus.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.ViewManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared list screen for grouped video collections. */
public abstract class MobileVideoListActivity extends FragmentActivity {
    /**
     * Keeps insertion order, so groups appear in the order their ids first arrived; ACTION_REPLACE
     * resets that order.
     */
    private final Map<Integer, List<Video>> groups = new LinkedHashMap<>();
    private final Map<Integer, VideoGroup> sources = new LinkedHashMap<>();
    /**
     * Holds a String header, only when the source title is non-null, followed by that group's
     * videos, for each group in turn; it is rebuilt in full on every update.
     */
    private final List<Object> rows = new ArrayList<>();
    protected RecyclerView list;
    protected TextView heading;
    private TextView empty;
    private ProgressBar progress;
    /**
     * lastPaging is the time in milliseconds of the last page request and drives the two-second
     * throttle; loading picks the text of the empty label.
     */
    private long lastPaging; private boolean loading;

    protected abstract VideoGroupPresenter videoPresenter();
    /**
     * Rounds dp to pixels; for example, 56 at density 2.5 gives 140.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    protected TextView text(CharSequence value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(this); back.setImageResource(android.R.drawable.ic_media_previous);
        back.setBackgroundColor(Color.TRANSPARENT); back.setColorFilter(Color.BLACK); back.setContentDescription("Back");
        back.setOnClickListener(v -> finish()); bar.addView(back, new LinearLayout.LayoutParams(dp(56), dp(56)));
        heading = text("Videos", 20, Color.BLACK); heading.setTypeface(null, Typeface.BOLD); heading.setMaxLines(2);
        bar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar);

        // The progress bar stays hidden until showProgressBar(true) is called.
        progress = new ProgressBar(this); root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36))); progress.setVisibility(View.GONE);
        empty = text("Loading videos…", 16, 0xFF666666); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.addView(empty);
        list = new RecyclerView(this); list.setLayoutManager(new LinearLayoutManager(this)); list.setAdapter(new Rows());
        // A height of 0 with weight 1 makes the list fill the space left below the bar, the
        // progress bar and the empty label.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Request the next page near the end of the list, at most once every two seconds
                if (dy <= 0 || videoPresenter() == null || videoPresenter().hasPendingActions()
                        || System.currentTimeMillis() - lastPaging < 2000) return;
                // The cast holds because a LinearLayoutManager is set on the list above.
                int last = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
                // With 20 rows, paging starts once position 16 is visible; with fewer than five
                // rows, any visible row qualifies.
                if (last < rows.size() - 4) return;
                // Walks back from the end to find the last Video, skipping header strings. If rows
                // holds no Video, no request is sent and lastPaging is left as it was.
                for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i) instanceof Video) {
                    lastPaging = System.currentTimeMillis();
                    videoPresenter().onScrollEnd((Video) rows.get(i));
                    return;
                }
            }
        });
        setContentView(root); ViewManager.instance(this).addTop(this);
    }

    public void update(VideoGroup group) {
        runOnUiThread(() -> {
            // Drops late callbacks after the screen is finishing or destroyed, and drops groups
            // without a video list.
            if (isFinishing() || isDestroyed() || group == null || group.getVideos() == null) return;
            int action = group.getAction();
            // Replace clears everything, remove and sync change existing items, prepend and others add
            if (action == VideoGroup.ACTION_REPLACE) { groups.clear(); sources.clear(); }
            if (action == VideoGroup.ACTION_REMOVE || action == VideoGroup.ACTION_REMOVE_AUTHOR || action == VideoGroup.ACTION_SYNC) {
                // Remove and sync search every stored group, not only the one with group.getId(),
                // and never store the incoming group in sources.
                for (List<Video> videos : groups.values()) for (Video video : group.getVideos()) {
                    if (action == VideoGroup.ACTION_SYNC) {
                        // A sync updates matching items in place, keeping their positions.
                        for (Video existing : videos) if (existing.equals(video)) existing.sync(video);
                    } else {
                        for (Iterator<Video> it = videos.iterator(); it.hasNext();) {
                            Video existing = it.next();
                            // ACTION_REMOVE_AUTHOR also removes any item whose non-null author matches the
                            // incoming video's author.
                            if (existing.equals(video) || (action == VideoGroup.ACTION_REMOVE_AUTHOR && video.author != null
                                    && video.author.equals(existing.author))) it.remove();
                        }
                    }
                }
            }
            else {
                // Any action other than remove or sync merges into the group that has the same id.
                List<Video> target = groups.get(group.getId());
                // A new id is appended after existing groups. ACTION_PREPEND prepends only within its
                // own group.
                if (target == null) groups.put(group.getId(), target = new ArrayList<>());
                List<Video> additions = new ArrayList<>();
                // contains checks only target, so videos already shown (by equals) are skipped;
                // repeats inside the incoming list itself are not checked against each other.
                for (Video video : group.getVideos()) if (!target.contains(video)) additions.add(video);
                // With target [A,B] and additions [C], ACTION_PREPEND gives [C,A,B] and any other action
                // gives [A,B,C].
                target.addAll(action == VideoGroup.ACTION_PREPEND ? 0 : target.size(), additions);
                // The newest group for an id replaces the older one, so its title is the one used
                // for the header.
                sources.put(group.getId(), group);
            }
            // Groups emptied by removals keep their key, so their header still shows, with no
            // videos under it.
            rows.clear();
            for (Map.Entry<Integer, List<Video>> entry : groups.entrySet()) {
                VideoGroup source = sources.get(entry.getKey());
                if (source != null && source.getTitle() != null) rows.add(source.getTitle());
                rows.addAll(entry.getValue());
            }
            // A full refresh is used because rows was rebuilt wholesale rather than edited by
            // position.
            list.getAdapter().notifyDataSetChanged(); updateEmpty();
        });
    }
    /**
     * Empties groups, sources and rows together, so the next update starts from nothing and the
     * empty label shows.
     */
    public void clear() { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { groups.clear(); sources.clear(); rows.clear(); list.getAdapter().notifyDataSetChanged(); updateEmpty(); } }); }
    public void showProgressBar(boolean show) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { loading = show; progress.setVisibility(show ? View.VISIBLE : View.GONE); updateEmpty(); } }); }
    /**
     * The label shows only when rows is empty; while loading it reads "Loading videos…", otherwise
     * "No videos to show yet.".
     */
    private void updateEmpty() { empty.setText(loading ? "Loading videos…" : "No videos to show yet."); empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE); }
    /**
     * Positions outside rows are ignored instead of being passed to scrollToPosition.
     */
    public void setPosition(int position) { runOnUiThread(() -> { if (position >= 0 && position < rows.size()) list.scrollToPosition(position); }); }
    /**
     * Registers this screen as the top view again on every resume, as onCreate does.
     */
    @Override protected void onResume() { super.onResume(); ViewManager.instance(this).addTop(this); }

    /**
     * Uses a single view type; every holder is a bare FrameLayout that onBindViewHolder fills
     * anew.
     */
    private final class Rows extends RecyclerView.Adapter<Holder> {
        @Override public int getItemCount() { return rows.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(MobileVideoListActivity.this);
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(frame);
        }
        @Override public void onBindViewHolder(Holder holder, int position) {
            // Removes the old views first, because a recycled holder may still hold a header or
            // card from another row.
            holder.frame.removeAllViews(); Object item = rows.get(position);
            // Every row that is not a Video is a header string added by update.
            if (!(item instanceof Video)) {
                TextView header = text((CharSequence) item, 18, Color.BLACK);
                header.setPadding(dp(16), dp(20), dp(16), dp(10)); header.setTypeface(null, Typeface.BOLD);
                holder.frame.addView(header); return;
            }
            Video current = (Video) item;
            LinearLayout card = new LinearLayout(MobileVideoListActivity.this); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(8), dp(12), dp(12));
            FrameLayout thumb = new FrameLayout(MobileVideoListActivity.this);
            GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFF2F2F2); bg.setCornerRadius(dp(14));
            thumb.setBackground(bg); thumb.setClipToOutline(true);
            ImageView image = new ImageView(MobileVideoListActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); Glide.with(MobileVideoListActivity.this).load(current.getCardImageUrl()).centerCrop().into(image);
            // The thumbnail height keeps 16:9 within the screen width minus the card's 24dp side
            // padding; at 1080 px and density 3 this gives (1080 - 72) * 9 / 16 = 567.
            card.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (getResources().getDisplayMetrics().widthPixels - dp(24)) * 9 / 16));

            LinearLayout info = new LinearLayout(MobileVideoListActivity.this); info.setPadding(dp(4), dp(10), 0, 0);
            LinearLayout texts = new LinearLayout(MobileVideoListActivity.this); texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(current.getTitle(), 16, Color.BLACK); title.setMaxLines(2); title.setTypeface(null, Typeface.BOLD); texts.addView(title);
            TextView secondary = text(current.getSecondTitle(), 13, 0xFF666666); secondary.setMaxLines(2); texts.addView(secondary);
            info.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageButton more = new ImageButton(MobileVideoListActivity.this); more.setImageResource(android.R.drawable.ic_menu_more);
            more.setColorFilter(Color.DKGRAY); more.setBackgroundColor(Color.TRANSPARENT); more.setContentDescription("More actions for " + current.getTitle());
            // The more button calls the same presenter method as a long press on the card.
            more.setOnClickListener(v -> videoPresenter().onVideoItemLongClicked(current));
            info.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); card.addView(info);
            // A tap calls onVideoItemSelected and then onVideoItemClicked, in that order.
            card.setOnClickListener(v -> { videoPresenter().onVideoItemSelected(current); videoPresenter().onVideoItemClicked(current); });
            // Returns true so that the long press is consumed.
            card.setOnLongClickListener(v -> { videoPresenter().onVideoItemLongClicked(current); return true; });
            holder.frame.addView(card);
        }
    }
    private static final class Holder extends RecyclerView.ViewHolder { final FrameLayout frame; Holder(FrameLayout v) { super(v); frame = v; } }
}
