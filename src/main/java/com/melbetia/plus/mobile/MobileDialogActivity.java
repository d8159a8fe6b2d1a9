package com.melbetia.plus.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.presenters.dialogs.AppDialogPresenter;
import com.melbetia.plus.common.app.views.AppDialogView;
import com.melbetia.plus.common.app.views.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a presenter's titled options. Choosing one closes the dialog and runs it; a video's menu
 * also offers its download, which opens over the screen below.
 */
public final class MobileDialogActivity extends Activity implements AppDialogView {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppDialogPresenter presenter = AppDialogPresenter.instance(this);
        presenter.setView(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(presenter.getTitle());
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        root.addView(title);
        List<SettingsItem> items = new ArrayList<>(presenter.getItems() == null ? new ArrayList<>() : presenter.getItems());
        Video video = presenter.getVideo();
        if (video != null && !TextUtils.isEmpty(video.videoId)) {
            items.add(new SettingsItem("Download for offline", () -> MobileDownloads.download(ViewManager.instance(this).getTop(), video)));
        }
        for (SettingsItem item : items) {
            TextView row = new TextView(this);
            row.setText(item.title);
            row.setTextSize(16);
            row.setTextColor(item.onClick == null ? 0xff52525b : 0xffdd0035);
            row.setPadding(0, pad, 0, 0);
            if (item.onClick != null) row.setOnClickListener(v -> {
                finish();
                item.onClick.run();
            });
            root.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override protected void onDestroy() {
        AppDialogPresenter presenter = AppDialogPresenter.instance(this);
        if (presenter.getView() == this) presenter.onViewDestroyed();
        super.onDestroy();
    }
}
