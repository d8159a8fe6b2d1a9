/*
 * Sets up the phone build when the process starts. Crash capture is installed before the inherited
 * setup runs, and the one-time preference defaults are applied after it. The shared ViewManager is
 * then remapped so that each abstract view opens a phone activity, with MobileBrowseActivity as
 * the root. Every view except BrowseView and OnboardingView is registered with
 * MobileBrowseActivity as an extra third argument.
 */
package com.melbetia.plus.mobile;

import com.melbetia.plus.common.app.views.AddDeviceView;
import com.melbetia.plus.common.app.views.AppDialogView;
import com.melbetia.plus.common.app.views.BrowseView;
import com.melbetia.plus.common.app.views.ChannelUploadsView;
import com.melbetia.plus.common.app.views.ChannelView;
import com.melbetia.plus.common.app.views.OnboardingView;
import com.melbetia.plus.common.app.views.PlaybackView;
import com.melbetia.plus.common.app.views.SearchView;
import com.melbetia.plus.common.app.views.SignInView;
import com.melbetia.plus.common.app.views.SplashView;
import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.app.views.WebBrowserView;
import com.melbetia.plus.tv.ui.main.MainApplication;
import com.melbetia.plus.tv.ui.webbrowser.WebBrowserActivity;

public final class MobileApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Installed before super.onCreate(), so an uncaught exception thrown during the inherited
        // setup is still written to the crash file.
        MobileDiagnostics.install(this);
        super.onCreate();
        // Runs after the inherited setup; its stored flags keep it from rewriting the profile on
        // later launches.
        MobileDefaults.apply(this);
        ViewManager viewManager = ViewManager.instance(this);
        viewManager.setRoot(MobileBrowseActivity.class);
        viewManager.register(BrowseView.class, MobileBrowseActivity.class);
        viewManager.register(OnboardingView.class, MobileWelcomeActivity.class);
        // Leaves SplashView with no activity mapping in the phone build.
        viewManager.unregister(SplashView.class);
        viewManager.register(PlaybackView.class, MobilePlaybackActivity.class, MobileBrowseActivity.class);
        viewManager.register(AppDialogView.class, MobileDialogActivity.class, MobileBrowseActivity.class);
        viewManager.register(SearchView.class, MobileSearchActivity.class, MobileBrowseActivity.class);
        viewManager.register(SignInView.class, MobileSignInActivity.class, MobileBrowseActivity.class);
        viewManager.register(AddDeviceView.class, MobilePairingActivity.class, MobileBrowseActivity.class);
        viewManager.register(ChannelView.class, MobileChannelActivity.class, MobileBrowseActivity.class);
        viewManager.register(ChannelUploadsView.class, MobileUploadsActivity.class, MobileBrowseActivity.class);
        // The web view is the only one here mapped to an activity from the TV package instead of a
        // phone-specific one.
        viewManager.register(WebBrowserView.class, WebBrowserActivity.class, MobileBrowseActivity.class);
    }
}
