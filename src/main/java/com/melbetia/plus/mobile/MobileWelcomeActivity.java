/*
 * Builds the first-run screen entirely in code, with no layout resource: a white vertical column
 * holding a heading, a description and one button. The button's handler records onboarding as
 * done, starts the browse screen and closes this one.
 */
package com.melbetia.plus.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbetia.plus.common.app.views.OnboardingView;
import com.melbetia.plus.common.prefs.OnboardingData;

/** First-run welcome. Getting started marks onboarding completed and opens home. */
public final class MobileWelcomeActivity extends Activity implements OnboardingView {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // 24 dp converted to pixels, used for the outer padding and the gap around the
        // description; at density 2.0 it is 48 px.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(this);
        title.setText("Welcome to Melbetia+");
        title.setTextSize(28);
        title.setTextColor(Color.BLACK);
        root.addView(title);
        TextView text = new TextView(this);
        text.setText("Watch and search videos and music, and download them to enjoy offline.");
        text.setTextSize(16);
        text.setPadding(0, pad, 0, pad);
        root.addView(text);
        Button start = new Button(this);
        start.setText("Get started");
        start.setOnClickListener(v -> {
            // Completion is saved before home starts, and finish() takes the welcome off the back
            // stack, so Back from home does not return to it.
            new OnboardingData(this).setCompleted(true);
            startActivity(new Intent(this, MobileBrowseActivity.class));
            finish();
        });
        root.addView(start);
        setContentView(root);
    }
}
