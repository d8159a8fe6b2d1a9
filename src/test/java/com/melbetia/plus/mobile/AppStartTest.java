/*
 * Robolectric checks of how the mobile app starts: the first launch, the defaults it writes, and
 * the crash report that Settings can copy. Each test drives screens through the shared Screen
 * helper and closes them afterwards.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.melbetia.plus.common.prefs.PlayerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After public void close() {
        Screen.close();
    }

    /** The first run welcomes, finishing the welcome opens home, and the defaults are written once. */
    @Test public void firstRunWelcomesThenOpensHome() {
        Activity welcome = Screen.launch();
        assertTrue(welcome instanceof MobileWelcomeActivity);
        // By the time the welcome screen shows, the defaults have already been written, with
        // playback mode 2.
        assertEquals(2, PlayerData.instance(Screen.app()).getPlaybackMode());
        PlayerData.instance(Screen.app()).setPlaybackMode(4);
        // Applying the defaults a second time keeps the changed value 4, so they are written only
        // once and never overwrite a user's choice.
        MobileDefaults.apply(Screen.app());
        assertEquals(4, PlayerData.instance(Screen.app()).getPlaybackMode());

        Activity home = Screen.tap(welcome, "Get started");
        assertTrue(home instanceof MobileBrowseActivity);
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Fresh pasta with three ingredients")));
        // A second launch skips the welcome screen once it has been finished.
        assertTrue(Screen.launch() instanceof MobileBrowseActivity);
    }

    /** An uncaught crash reaches the report file through the handler the application installs, and Copy in Settings puts it on the clipboard. */
    @Test public void crashIsRecordedAndCopied() throws Exception {
        Activity home = Screen.home();
        Screen.tap(home, "Your profile");
        Screen.waitFor(() -> Screen.shows(home, "Copy last crash report"));
        Screen.tap(home, "Copy last crash report");
        // Before any crash the copy action only shows a toast.
        assertEquals("No crash report recorded by this version", ShadowToast.getTextOfLatestToast());

        // Calls the application's default handler directly rather than throwing, so the test
        // thread survives; the cause is passed too, and both exception names must reach the file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken feed", new ArithmeticException()));
        String report = new String(Files.readAllBytes(new File(Screen.app().getFilesDir(), "last-mobile-crash.txt").toPath()));
        assertTrue(report.startsWith("Melbetia+ Mobile 1.12.0"));
        assertTrue(report.contains("java.lang.IllegalStateException") && report.contains("java.lang.ArithmeticException"));

        Screen.tap(home, "Copy last crash report");
        ClipboardManager clipboard = (ClipboardManager) Screen.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the file's text.
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
