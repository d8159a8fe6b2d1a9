package com.melbetia.plus.common.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/** Maps view interfaces to the activities that show them, and starts those activities. */
public final class ViewManager {
    private static ViewManager instance;
    private final Context context;
    private final Map<Class<?>, Class<?>> activities = new HashMap<>();
    private final Map<Class<?>, Class<?>> parents = new HashMap<>();
    private Class<?> root;
    private WeakReference<Activity> top = new WeakReference<>(null);

    private ViewManager(Context context) {
        this.context = context;
    }

    /** One per application; a new application starts with no mappings. */
    public static synchronized ViewManager instance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new ViewManager(application);
        return instance;
    }

    /** The activity started for a view that has none registered. */
    public void setRoot(Class<?> activity) {
        root = activity;
    }

    public void register(Class<?> view, Class<?> activity) {
        register(view, activity, null);
    }

    /** parent is started below the activity when no screen of the app is open. */
    public void register(Class<?> view, Class<?> activity, Class<?> parent) {
        activities.put(view, activity);
        parents.put(view, parent);
    }

    public void unregister(Class<?> view) {
        activities.remove(view);
        parents.remove(view);
    }

    /** Records the activity that is on top now. */
    public void addTop(Activity activity) {
        top = new WeakReference<>(activity);
    }

    /** The activity on top, or null once it is closing. */
    public Activity getTop() {
        Activity current = top.get();
        return current == null || current.isFinishing() || current.isDestroyed() ? null : current;
    }

    public void startView(Class<?> view) {
        startView(view, null);
    }

    /** Starts the activity registered for view, or the root, with data as its intent data. */
    public void startView(Class<?> view, Uri data) {
        Class<?> target = activities.containsKey(view) ? activities.get(view) : root;
        Activity current = getTop();
        if (current != null) {
            current.startActivity(new Intent(current, target).setData(data));
            return;
        }
        Intent intent = new Intent(context, target).setData(data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<?> parent = parents.get(view);
        if (parent != null) {
            context.startActivities(new Intent[] {new Intent(context, parent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), intent});
        } else {
            context.startActivity(intent);
        }
    }
}
