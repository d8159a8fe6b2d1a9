package com.melbetia.plus.tv.ui.playback;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melbetia.plus.common.app.views.ViewManager;
import com.melbetia.plus.common.prefs.PlayerData;
import com.melbetia.plus.tv.R;

/** The player screen; its layout holds the playback fragment under @string/playback_tag. */
public class PlaybackActivity extends FragmentActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
    }

    /** Called before the layout is made, to set the theme. */
    protected void initTheme() {
    }

    @Override protected void onResume() {
        super.onResume();
        ViewManager.instance(this).addTop(this);
    }

    /** With the PiP background mode the player goes on in picture-in-picture where the device has it. */
    @Override public void finish() {
        if (PlayerData.instance(this).getBackgroundMode() == PlayerData.BACKGROUND_MODE_PIP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !isInPictureInPictureMode() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                if (enterPictureInPictureMode(createPipParams())) return;
            } catch (IllegalStateException unsupported) {
                // Falls through to a real finish.
            }
        }
        super.finish();
    }

    /** Closes the player, whatever the background mode. */
    public void finishReally() {
        super.finish();
    }

    protected PictureInPictureParams createPipParams() {
        return new PictureInPictureParams.Builder().build();
    }
}
