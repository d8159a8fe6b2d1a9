/*
 * Hosts the phone home screen and carries out the BrowseView contract for it. If onboarding is not
 * completed, onCreate opens the welcome activity and finishes before any layout is built.
 * Otherwise it places a MobileHomeFragment under a fixed tag and registers itself with
 * ViewManager. Each BrowseView method looks up that fragment by tag and forwards the call, and a
 * call is dropped when no fragment is attached.
 */
package com.melbetia.plus.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melbetia.plus.common.app.models.data.BrowseSection;
import com.melbetia.plus.common.app.models.data.SettingsGroup;
import com.melbetia.plus.common.app.models.data.Video;
import com.melbetia.plus.common.app.models.data.VideoGroup;
import com.melbetia.plus.common.app.models.errors.ErrorFragmentData;
import com.melbetia.plus.common.app.presenters.dialogs.AppUpdatePresenter;
import com.melbetia.plus.common.app.views.BrowseView;
import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.prefs.OnboardingData;

public final class MobileBrowseActivity extends FragmentActivity implements BrowseView {
    /**
     * Used both to add the fragment and to find it again in home(), so the two uses must keep the
     * same value.
     */
    private static final String HOME_TAG = "phone_home";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the onboarding check, so it also happens on a launch that is redirected to
        // the welcome screen.
        OfflineStorage.directory(this);
        if (!new OnboardingData(this).isCompleted()) {
            startActivity(new Intent(this, MobileWelcomeActivity.class));
            // finish() takes this empty screen off the back stack, and return skips the layout and
            // the ViewManager registration for this instance.
            finish();
            return;
        }

        setContentView(R.layout.phone_home_activity);
        // After recreation the fragment manager restores the fragment under the same tag, so a new
        // one is only created on a first launch.
        if (savedInstanceState == null) {
            // commitNow() attaches the fragment synchronously, so home() can find it as soon as
            // onCreate returns.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.phone_home_container, new MobileHomeFragment(), HOME_TAG)
                .commitNow();
        }

        ViewManager.instance(this).addTop(this);
    }

    /**
     * Returns null if the fragment is not attached, as after the onboarding redirect, and so every
     * caller checks the result before using it.
     */
    private MobileHomeFragment home() {
        return (MobileHomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, not only in onCreate.
        ViewManager.instance(this).addTop(this);
        AppUpdatePresenter.instance(this).start(false);
    }

    @Override
    public void addSection(int index, BrowseSection section) {
        if (home() != null) {
            home().addSection(index, section);
        }
    }

    @Override
    public void removeSection(BrowseSection section) {
        if (home() != null) {
            home().removeSection(section);
        }
    }

    @Override
    public void removeAllSections() {
        if (home() != null) {
            home().removeAllSections();
        }
    }

    @Override
    public void selectSection(int index, boolean scrollTo) {
        if (home() != null) {
            home().selectSection(index, scrollTo);
        }
    }

    @Override
    public void updateSection(VideoGroup group) {
        if (home() != null) {
            home().updateSection(group);
        }
    }

    @Override
    public void updateSection(SettingsGroup settingsGroup) {
        if (home() != null) {
            home().updateSection(settingsGroup);
        }
    }

    @Override
    public void clearSection(BrowseSection section) {
        if (home() != null) {
            home().clearSection(section);
        }
    }

    @Override
    public void selectSectionItem(int position) {
        if (home() != null) {
            home().selectSectionItem(position);
        }
    }

    @Override
    public void selectSectionItem(Video item) {
        if (home() != null) {
            home().selectSectionItem(item);
        }
    }

    @Override
    public void showError(ErrorFragmentData errorFragmentData) {
        if (home() != null) {
            home().showError(errorFragmentData);
        }
    }

    @Override
    public void showProgressBar(boolean show) {
        if (home() != null) {
            home().showProgressBar(show);
        }
    }

    @Override
    public boolean isProgressBarShowing() {
        // Reports false when there is no fragment.
        return home() != null && home().isProgressBarShowing();
    }

    @Override
    public void focusOnContent() {
        if (home() != null) {
            home().focusOnContent();
        }
    }

    @Override
    public boolean isEmpty() {
        // A missing fragment counts as empty, which is the opposite default from
        // isProgressBarShowing().
        return home() == null || home().isEmpty();
    }

    @Override
    public void updateBadge() {
        if (home() != null) {
            home().updateBadge();
        }
    }
}
