/*
 * Launches the app's launcher activity in a 360 by 780 dp, xhdpi Robolectric device, optionally
 * taps a comma-separated list of texts, then dumps the resulting screen. Each view that has a
 * resource id or a label is printed with its class, and the decor view is drawn with native
 * graphics into target/screen.png.
 */
package com.melbetia.plus.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher icon does, under Robolectric: mvn -q test -Dtest=Launcher.
 * -Dtaps="Get started,Shorts" taps those texts in turn. Prints the views of the screen on top
 * with their texts and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Launcher {
    @Test public void launch() throws Exception {
        Activity activity = Screen.launch();
        // Texts are trimmed and blank entries skipped; each tap returns the activity now on top,
        // which replaces the one printed and drawn.
        for (String text : System.getProperty("taps", "").split(",")) {
            if (!text.trim().isEmpty()) activity = Screen.tap(activity, text.trim());
        }
        Screen.idle(1000);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        for (View view : Screen.views(root)) {
            // Only views with a positive id get a resource name; views with neither name nor label
            // are left out of the listing.
            String id = view.getId() > 0 ? name(view) : "";
            String label = Screen.label(view);
            if (!id.isEmpty() || !label.isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + " " + id + " \"" + label + "\"");
        }
        // The picture matches the decor view's laid-out size; drawing real pixels relies on the
        // NATIVE graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Returns the id's resource entry name prefixed with #, or an empty string when the id has no
     * resource entry.
     */
    private static String name(View view) {
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException none) {
            return "";
        }
    }
}
