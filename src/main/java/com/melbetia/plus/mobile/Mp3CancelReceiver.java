package com.melbetia.plus.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

/** The Cancel action of the MP3 notification: stops that download's conversion. */
public final class Mp3CancelReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra("id", -1);
        WorkManager.getInstance(context).cancelUniqueWork("mp3-" + id);
        Mp3Worker.store(context).edit().remove("pending_" + id).apply();
    }
}
