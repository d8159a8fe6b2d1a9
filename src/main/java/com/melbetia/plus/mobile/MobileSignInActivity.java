/*
 * Builds a sign-in screen in code and shows the code and link that a SignInPresenter supplies.
 * onCreate creates every view, then attaches the activity to the presenter and calls
 * onViewInitialized. The presenter later calls showCode, from any thread; the work is posted to
 * the UI thread, where it stores the link, enables Open only for http or https, and shows the
 * code. Done hands control back to the presenter, Cancel and close finish the activity, and
 * onDestroy detaches the presenter.
 */
package com.melbetia.plus.mobile;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melbetia.plus.common.app.presenters.SignInPresenter;
import com.melbetia.plus.common.app.views.SignInView;
import com.melbetia.plus.common.app.views.ViewManager;

public final class MobileSignInActivity extends FragmentActivity implements SignInView {
    private SignInPresenter presenter;
    private TextView description, code;
    private Button open;
    private String link;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 24dp to pixels; at density 2.0 this gives 48 px, used for the root padding and
        // the code's vertical padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density); root.setPadding(pad,pad,pad,pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this); title.setText("Sign in to Melbetia+");
        title.setTextSize(26); title.setTextColor(Color.BLACK); root.addView(title);
        description = new TextView(this); description.setText("Preparing your secure sign-in link…");
        description.setTextSize(16); root.addView(description);
        code = new TextView(this); code.setTextSize(30); code.setTextColor(Color.BLACK); code.setTextIsSelectable(true);
        code.setPadding(0,pad,0,pad); root.addView(code);
        // Open starts disabled, and only showCode enables it, after checking for an http or https
        // scheme, so the click handler never parses a null link.
        open = new Button(this); open.setText("Open sign-in link"); open.setEnabled(false); root.addView(open);
        open.setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
            catch (ActivityNotFoundException ignored) { Toast.makeText(this, "Install a browser to open this link", Toast.LENGTH_LONG).show(); }
        });
        Button copy = new Button(this); copy.setText("Copy sign-in code"); root.addView(copy);
        copy.setOnClickListener(v -> {
            // Copy does nothing until showCode has put a code into the view.
            if (code.length() > 0) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Sign-in code", code.getText()));
                Toast.makeText(this, "Code copied", Toast.LENGTH_SHORT).show();
            }
        });
        Button done = new Button(this); done.setText("Done"); root.addView(done);
        done.setOnClickListener(v -> presenter.onActionClicked());
        Button cancel = new Button(this); cancel.setText("Cancel"); root.addView(cancel);
        cancel.setOnClickListener(v -> finish());
        setContentView(root);

        // The presenter is wired last, so that a showCode that runs right away finds description,
        // code and open already created.
        presenter = SignInPresenter.instance(this); presenter.setView(this); presenter.onViewInitialized();
    }

    /**
     * Registers this screen as the top view on every resume.
     */
    @Override protected void onResume() { super.onResume(); ViewManager.instance(this).addTop(this); }
    @Override public void showCode(String userCode, String url) { showCode(userCode, url, url); }
    @Override public void showCode(String userCode, String url, String fullLink) {
        runOnUiThread(() -> {
            // fullLink wins over url; the two-argument overload passes url for both, so there link
            // equals url.
            link = fullLink != null ? fullLink : url;
            String scheme = link == null ? null : Uri.parse(link).getScheme();
            // Only web links can be opened in a browser
            open.setEnabled("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
            code.setText(userCode);
            description.setText("Open the link below and enter this code if requested. Return here after signing in.");
        });
    }
    @Override public void close() { runOnUiThread(this::finish); }
    /**
     * The presenter is detached before super.onDestroy; it is null only if onCreate did not reach
     * its last statement.
     */
    @Override protected void onDestroy() { if (presenter != null) presenter.onViewDestroyed(); super.onDestroy(); }
}
