package com.melbetia.plus.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbetia.plus.common.prefs.OnboardingData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app's screens as the launcher starts them, and reads and taps what they show. */
final class Screen {
    /** The screens started since the last close, newest last. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread while the background loads finish, for about millis. */
    static void idle(int millis) {
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Idles until done says so, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) idle(20);
        return done.getAsBoolean();
    }

    /** Opens the launcher activity of the manifest, and whatever it starts in turn. */
    static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Home after the welcome was finished once, with its feed loaded. */
    static Activity home() {
        new OnboardingData(app()).setCompleted(true);
        Activity home = launch();
        waitFor(() -> shows(home, "Fresh pasta with three ingredients"));
        return home;
    }

    /** The first visible view of type, depth first. */
    static <T extends View> T first(Activity activity, Class<T> type) {
        for (View view : views(activity.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = running(type, intent);
            if (controller != null) {
                controller.newIntent(intent);
            } else {
                controller = Robolectric.buildActivity(type, intent).setup();
                opened.add(controller);
            }
            Activity activity = controller.get();
            idle(300);
            return follow(activity);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * The open screen that takes intent as the device would by its launch mode: a singleTask one
     * anywhere, after finishing the screens above it; a singleTop one only on top. Else null.
     */
    private static ActivityController<? extends Activity> running(Class<? extends Activity> type, Intent intent) throws PackageManager.NameNotFoundException {
        int mode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        List<ActivityController<? extends Activity>> above = new ArrayList<>();
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) continue;
            if (activity.getClass() == type && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && above.isEmpty())) {
                for (ActivityController<? extends Activity> screen : above) screen.get().finish();
                return opened.get(i);
            }
            above.add(opened.get(i));
        }
        return null;
    }

    /** Destroys the screens the test started, so that none plays on into the next test. */
    static void close() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        opened.clear();
    }

    /** The newest activity started since, or current when none was. */
    static Activity follow(Activity current) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        while (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
            current = start(next);
            next = shadowOf(app()).getNextStartedActivity();
        }
        return current;
    }

    /** Waits for the screen that an action started in the background, and returns it. */
    static Activity await(Activity current) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(current);
    }

    /** Visible views, depth first. */
    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return result;
        result.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) result.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return result;
    }

    static String label(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        return text != null && text.length() > 0 ? text.toString() : view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The first visible view whose text or content description contains text. */
    static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (label(view).contains(text) || view.getContentDescription() != null && view.getContentDescription().toString().contains(text)) return view;
        }
        return null;
    }

    /** Scrolls the screen's list until a view shows text, and returns that view. */
    static View reveal(Activity activity, String text) {
        for (int i = 0; i < 20 && find(activity, text) == null; i++) {
            first(activity, androidx.recyclerview.widget.RecyclerView.class).scrollBy(0, 400);
            idle(60);
        }
        return find(activity, text);
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** Where view is on the screen, from the top. */
    static int top(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    /** Taps the view showing text, or the card that holds it, and returns the screen on top afterwards. */
    static Activity tap(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("Nothing shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(300);
        return follow(activity);
    }
}
