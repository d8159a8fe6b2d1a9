/*
 * Turns the shared phone video-list screen into a search screen driven by the common search
 * presenter. onCreate swaps the toolbar heading for a search field and a voice button, and adds a
 * row of recent-query chips under the toolbar. It then binds the presenter. Each submitted query
 * is trimmed and checked for a quick repeat, then saved to a recent list of at most eight in
 * shared preferences and sent to the presenter. Results return through updateSearch and
 * clearSearch into the list inherited from MobileVideoListActivity. Voice results, chip taps,
 * restored queries and initial queries all call input.setQuery with submit set, so each one takes
 * the same submit path.
 */
package com.melbetia.plus.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.search.MediaServiceSearchTagProvider;
import com.melbetia.plus.common.app.models.search.vineyard.Tag;
import com.melbetia.plus.common.app.presenters.SearchPresenter;
import com.melbetia.plus.common.app.presenters.interfaces.VideoGroupPresenter;
import com.melbetia.plus.common.app.views.SearchView;

public final class MobileSearchActivity extends MobileVideoListActivity implements SearchView {
    private android.widget.SearchView input;
    private SearchPresenter presenter;
    private LinearLayout recent;
    /**
     * The last query sent and its elapsedRealtime time, used to drop a repeat of the same text
     * within 1500 ms.
     */
    private String lastSubmitted = "";
    private long submittedAt;

    /**
     * Hands the base list the search presenter.
     */
    @Override protected VideoGroupPresenter videoPresenter() { return presenter; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // When opened over the player, show as a bottom sheet covering part of the screen.
        if (getIntent().getBooleanExtra("over_player", false)) {
            getWindow().setGravity(android.view.Gravity.BOTTOM);
            // Full width and 65% of screen height; a 2400 px screen gives
            // 1560 px.
            getWindow().setLayout(MATCH_PARENT, Math.round(getResources().getDisplayMetrics().heightPixels * 0.65f));
        }
        // heading comes from MobileVideoListActivity, and its parent must be a LinearLayout for
        // this cast to succeed.
        LinearLayout toolbar = (LinearLayout) heading.getParent();
        toolbar.removeView(heading);
        input = new android.widget.SearchView(this);
        input.setIconifiedByDefault(false);
        input.setQueryHint("Search videos");
        // Width 0 with weight 1 lets the field fill whatever space the 48 dp voice button leaves.
        toolbar.addView(input, new LinearLayout.LayoutParams(0, dp(56), 1));
        android.widget.ImageButton voice = new android.widget.ImageButton(this);
        voice.setImageResource(android.R.drawable.ic_btn_speak_now);
        voice.setBackgroundColor(Color.TRANSPARENT);
        voice.setColorFilter(0xffdd0035);
        voice.setContentDescription("Search by voice");
        voice.setOnClickListener(v -> startVoiceRecognition());
        toolbar.addView(voice, new LinearLayout.LayoutParams(dp(48), dp(56)));
        input.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String value) {
                if (value != null && !value.trim().isEmpty() && presenter != null) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    String query = value.trim();
                    // The window is measured from the last send, because submittedAt is not
                    // updated for a dropped repeat. For example, submits at 10.0 s and 11.2 s send
                    // once, while 10.0 s and 11.6 s send twice.
                    boolean duplicate = query.equals(lastSubmitted) && now - submittedAt < 1500;
                    if (!duplicate) {
                        lastSubmitted = query;
                        submittedAt = now;
                        saveQuery(query);
                        recent.setVisibility(android.view.View.GONE);
                        input.clearFocus();
                        ((android.view.inputmethod.InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(input.getWindowToken(), 0);
                        presenter.onSearch(value.trim());
                    }
                }
                // Always reports the submit as handled, including empty or dropped text.
                return true;
            }
            @Override public boolean onQueryTextChange(String value) {
                // Chips show only while the field is empty; the null check covers a text change
                // that arrives before recent is created.
                if (recent != null) recent.setVisibility(value.length() == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                return false;
            }
        });
        LinearLayout root = (LinearLayout) toolbar.getParent();
        recent = new LinearLayout(this);
        recent.setOrientation(LinearLayout.VERTICAL);
        // Index 1 places the chips directly after the root's first child.
        root.addView(recent, 1);
        renderRecent();
        presenter = SearchPresenter.instance(this);
        presenter.setView(this);
        presenter.onViewInitialized();
        // A restored query is submitted again after binding so its results reload. It is also
        // saved to the recent list again.
        if (state != null) {
            String saved = state.getString("phone_query", "");
            if (!saved.isEmpty()) input.setQuery(saved, true);
        }
    }

    private java.util.List<String> queries() {
        java.util.List<String> values = new java.util.ArrayList<>();
        try {
            // The list is stored as a JSON array string; text that cannot be parsed gives an empty
            // list.
            org.json.JSONArray data = new org.json.JSONArray(getSharedPreferences("phone_search", MODE_PRIVATE).getString("recent", "[]"));
            // Reads at most eight entries and skips empty strings.
            for (int i = 0; i < data.length() && i < 8; i++) {
                String item = data.optString(i);
                if (!item.isEmpty()) values.add(item);
            }
        } catch (org.json.JSONException ignored) { }
        return values;
    }
    private void saveQuery(String query) {
        java.util.List<String> values = queries();
        // An existing query is moved to the front rather than repeated; for example, [b, a, c]
        // plus a becomes [a, b, c].
        values.remove(query);
        values.add(0, query);
        while (values.size() > 8) values.remove(values.size() - 1);
        getSharedPreferences("phone_search", MODE_PRIVATE).edit()
                .putString("recent", new org.json.JSONArray(values).toString()).apply();
        renderRecent();
    }
    private void renderRecent() {
        // Rebuilt from preferences on each call, so with no saved queries the area stays empty and
        // the clear button is not shown either.
        recent.removeAllViews();
        java.util.List<String> values = queries();
        if (values.isEmpty()) return;
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        scroll.addView(row);
        recent.addView(scroll);
        for (String value : values) {
            Button chip = new Button(this);
            chip.setAllCaps(false);
            chip.setText(value);
            chip.setMaxWidth(dp(220));
            chip.setSingleLine(true);
            chip.setEllipsize(android.text.TextUtils.TruncateAt.END);
            chip.setContentDescription("Search again for " + value);
            // A chip tap submits its text through the normal submit path, duplicate check
            // included.
            chip.setOnClickListener(v -> input.setQuery(value, true));
            // Chips cap at 220 dp and ellipsize longer text.
            row.addView(chip, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        }
        Button clear = new Button(this);
        clear.setText("Clear recent searches");
        clear.setAllCaps(false);
        clear.setOnClickListener(v -> {
            // Removing the key makes queries() fall back to an empty array.
            getSharedPreferences("phone_search", MODE_PRIVATE).edit().remove("recent").apply();
            renderRecent();
        });
        recent.addView(clear, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved so that onCreate can submit the query again after the activity is recreated.
        if (input != null) state.putString("phone_query", input.getQuery().toString());
    }

    @Override public void updateSearch(VideoGroup group) { update(group); }
    @Override public void clearSearch() { clear(); }
    /**
     * Search tags are not shown on this screen, so the tag calls do nothing.
     */
    @Override public void clearSearchTags() { }
    @Override public void removeSearchTag(Tag tag) { }
    @Override public void setTagsProvider(MediaServiceSearchTagProvider provider) { }
    /**
     * A non-empty initial query is submitted at once. Otherwise the field takes focus, and the
     * keyboard request is posted to run later; it is skipped if the screen is finishing by then.
     */
    @Override public void startSearch(String initialQuery) {
        if (initialQuery != null && !initialQuery.isEmpty()) {
            input.setQuery(initialQuery, true);
        } else {
            input.requestFocus();
            input.post(() -> {
                if (!isFinishing()) {
                    ((android.view.inputmethod.InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE))
                            .showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }
    @Override public String getSearchText() { return input.getQuery().toString(); }
    @Override public void startVoiceRecognition() {
        android.content.Intent voice = new android.content.Intent(
                android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Checks for a speech recognizer first, because starting an intent that no activity
        // handles throws.
        if (voice.resolveActivity(getPackageManager()) != null) {
            // 41 is the request code that onActivityResult matches.
            startActivityForResult(voice, 41);
        } else {
            Toast.makeText(this, "Voice search is unavailable on this device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 41 || result != RESULT_OK || data == null) return;
        java.util.List<String> spoken = data.getStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS);
        // Only the first recognition result is submitted.
        if (spoken != null && !spoken.isEmpty()) input.setQuery(spoken.get(0), true);
    }
    @Override public void finishReally() { finish(); }

    @Override protected void onDestroy() {
        // Unbinds only while the presenter still points at this activity, so a newer search screen
        // that has taken the presenter keeps its binding.
        if (presenter != null && presenter.getView() == this) presenter.onViewDestroyed();
        super.onDestroy();
    }
}
