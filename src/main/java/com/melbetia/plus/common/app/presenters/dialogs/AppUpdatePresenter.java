package com.melbetia.plus.common.app.presenters.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.melbetia.plus.common.app.models.data.SettingsItem;
import com.melbetia.plus.common.app.presenters.BasePresenter;
import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.app.views.WebBrowserView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Reads the update feed, a JSON {"version", "changes": [...], "url"} at the location the setting
 * melbetia.update.url gives, and offers a newer version. A check the user asks for also reports
 * an app that is up to date or a feed that cannot be read.
 */
public final class AppUpdatePresenter extends BasePresenter<Object> {
    private boolean answered;

    public static AppUpdatePresenter instance(Context context) {
        return instance(context, AppUpdatePresenter.class);
    }

    /** Unless forced, checks once per run and stays silent when there is nothing new. */
    public void start(boolean forced) {
        if (!forced && (answered || hasPendingActions())) return;
        load(Observable.fromCallable(AppUpdatePresenter::readFeed), feed -> {
            answered = true;
            String current = currentVersion();
            String latest = feed.getString("version");
            if (compare(latest, current) > 0) offer(latest, feed);
            else if (forced) toast("Melbetia+ " + current + " is up to date");
        }, error -> {
            if (forced) toast("Could not check for updates: " + error.getMessage());
        });
    }

    private static JSONObject readFeed() throws Exception {
        try (InputStream in = new URL(System.getProperty("melbetia.update.url", "https://updates.melbetia.plus/mobile.json")).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    private String currentVersion() throws PackageManager.NameNotFoundException {
        Context context = getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** Compares dotted versions part by part: 1.12.0 is newer than 1.9.3. */
    static int compare(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0, i < right.length ? Integer.parseInt(right[i]) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }

    private void offer(String version, JSONObject feed) {
        List<SettingsItem> items = new ArrayList<>();
        JSONArray changes = feed.optJSONArray("changes");
        for (int i = 0; changes != null && i < changes.length(); i++) items.add(new SettingsItem("• " + changes.optString(i), null));
        String url = feed.optString("url", null);
        if (url != null) {
            items.add(new SettingsItem("Download", () -> ViewManager.instance(getContext()).startView(WebBrowserView.class, Uri.parse(url))));
        }
        AppDialogPresenter.instance(getContext()).showDialog("Melbetia+ " + version + " is available", null, items);
    }
}
