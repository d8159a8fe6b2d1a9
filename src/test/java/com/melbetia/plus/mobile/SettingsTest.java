/*
 * Tests the Settings panel that the profile avatar opens on home, and the screens its rows start.
 * The tests tap rows and check what each one leaves behind: the activity started, the clipboard
 * text, the URL a WebView loaded or the latest toast. The update test points the system property
 * melbetia.update.url at a temporary JSON file and restores the old value in a finally block, so
 * later tests read the usual feed.
 */
package com.melbetia.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;
import com.melbetia.plus.common.app.presenters.dialogs.AppUpdatePresenter;
import com.melbetia.plus.tv.ui.webbrowser.WebBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After public void close() {
        Screen.close();
    }

    private static Activity settings() {
        Activity home = Screen.home();
        Screen.tap(home, "Your profile");
        // Settings appears inside home itself rather than as a new activity, so the helper waits
        // on home and returns it.
        assertTrue(Screen.waitFor(() -> Screen.shows(home, "Check for app updates")));
        return home;
    }

    private static String clipboard() {
        // Reads the text of the first item of the primary clip; it throws if nothing was copied,
        // and that fails the test.
        return ((ClipboardManager) Screen.app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The avatar opens Settings, whose rows have icons and open their screens; the browser loads its page. */
    @Test public void avatarOpensSettingsAndBrowser() {
        Activity home = settings();
        for (String row : new String[] {"Sign in", "Connect a device", "Web browser"}) {
            // Index 0 of getCompoundDrawables is the left drawable, so each row must have an icon
            // on that side; the cast fails if the match is not a TextView.
            assertNotNull(row, ((TextView) Screen.find(home, row)).getCompoundDrawables()[0]);
        }
        Activity browser = Screen.tap(home, "Web browser");
        assertTrue(browser instanceof WebBrowserActivity);
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals("https://www.youtube.com/", shadowOf(Screen.first(browser, WebView.class)).getLastLoadedUrl());
    }

    /** A code and link from the stand-in; Done says so until the code is confirmed, then closes. */
    @Test public void signIn() {
        Activity signIn = Screen.tap(settings(), "Sign in");
        assertTrue(Screen.waitFor(() -> Screen.shows(signIn, "Open the link below")));
        // Takes the first visible view whose label contains a dash, which is taken to be the code,
        // for example three groups of three capital letters.
        String code = ((TextView) Screen.find(signIn, "-")).getText().toString();
        assertTrue(code.matches("[A-Z]{3}-[A-Z]{3}-[A-Z]{3}"));
        Screen.tap(signIn, "Copy sign-in code");
        assertEquals(code, clipboard());
        // Clicked directly rather than through tap, because tap's follow takes the queued intent
        // off the queue even when it does not start it, and it would then be gone.
        Screen.find(signIn, "Open sign-in link").performClick();
        Intent link = shadowOf(Screen.app()).getNextStartedActivity();
        // The link carries the code as its user_code parameter.
        assertEquals("https://www.youtube.com/activate?user_code=" + code, link.getDataString());

        Screen.tap(signIn, "Done");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not confirmed"));
        assertFalse(signIn.isFinishing());
        // Confirms the code on the sign-in service directly, so the second Done finds it
        // confirmed.
        YouTubeServiceManager.instance().getSignInService().confirm(code);
        Screen.tap(signIn, "Done");
        assertTrue(signIn.isFinishing());
    }

    /** A pairing code that can be copied; Done closes. */
    @Test public void connectDevice() {
        Activity pairing = Screen.tap(settings(), "Connect a device");
        // The copy button counts as ready only once it is enabled, which is after the code has
        // arrived.
        assertTrue(Screen.waitFor(() -> Screen.find(pairing, "Copy pairing code").isEnabled()));
        Screen.tap(pairing, "Copy pairing code");
        // The copied code is four groups of three digits, separated by single spaces.
        assertTrue(clipboard().matches("\\d{3} \\d{3} \\d{3} \\d{3}"));
        Screen.tap(pairing, "Done");
        assertTrue(pairing.isFinishing());
    }

    /** A newer version is offered once per run without asking; asked, an up-to-date or unreadable feed is reported. */
    @Test public void updateCheck() throws Exception {
        Activity home = settings();
        Screen.tap(home, "Check for app updates");
        assertTrue(Screen.waitFor(() -> "Melbetia+ 1.12.0 is up to date".equals(ShadowToast.getTextOfLatestToast())));

        // Kept so that the finally block can put the old feed address back.
        String published = System.getProperty("melbetia.update.url");
        File feed = File.createTempFile("feed", ".json");
        feed.deleteOnExit();
        Files.write(feed.toPath(), "{\"version\":\"1.13.2\",\"changes\":[\"Quicker search\"]}".getBytes());
        try {
            System.setProperty("melbetia.update.url", feed.toURI().toString());
            // start(false) runs the check that the user did not ask for; the test expects it to
            // start no screen.
            AppUpdatePresenter.instance(home).start(false);
            Screen.idle(300);
            assertFalse(shadowOf(Screen.app()).getNextStartedActivity() != null);
            // await polls until an intent is queued and then follows it, since the dialog is an
            // activity started after a background read.
            Activity dialog = Screen.await(Screen.tap(home, "Check for app updates"));
            assertTrue(Screen.shows(dialog, "Melbetia+ 1.13.2 is available") && Screen.shows(dialog, "Quicker search"));

            // No file of this name is written, so the read fails and the asked check reports the
            // error.
            System.setProperty("melbetia.update.url", new File(feed.getParent(), "none.json").toURI().toString());
            Screen.tap(home, "Check for app updates");
            assertTrue(Screen.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not check for updates")));
        } finally {
            System.setProperty("melbetia.update.url", published);
        }
    }
}
