/*
 * Keeps one "completed" flag in the "onboarding" preferences file. It reads false until set, so a
 * fresh install counts as not onboarded. It is built with a public constructor, not an instance
 * method.
 */
package com.melbetia.plus.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the first-run welcome was finished. */
public final class OnboardingData {
    private final SharedPreferences prefs;

    public OnboardingData(Context context) {
        prefs = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE);
    }

    public boolean isCompleted() { return prefs.getBoolean("completed", false); }
    public void setCompleted(boolean completed) { prefs.edit().putBoolean("completed", completed).apply(); }
}
