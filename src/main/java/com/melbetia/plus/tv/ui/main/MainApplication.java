package com.melbetia.plus.tv.ui.main;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** The shared application: WorkManager starts from here on first use, with the default configuration. */
public class MainApplication extends Application implements Configuration.Provider {
    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
