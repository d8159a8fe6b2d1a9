/*
 * Builds a phone pairing screen entirely in code and leaves all pairing logic to the shared
 * add-device presenter. onCreate lays out a title, a description, the code text and three buttons,
 * registers the activity as the top view, then binds the presenter and tells it the view is ready.
 * The presenter later pushes the code through showCode and can end the screen through close. The
 * copy button stays disabled until a non-empty code arrives, and onDestroy releases the presenter
 * binding.
 */
package com.melbetia.plus.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melbetia.plus.common.app.presenters.AddDevicePresenter;
import com.melbetia.plus.common.app.views.AddDeviceView;
import com.melbetia.plus.common.app.views.ViewManager;

/** Mobile-only TV pairing screen that shows the pairing code. */
public final class MobilePairingActivity extends FragmentActivity implements AddDeviceView {
    private TextView code;
    private AddDevicePresenter presenter;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // 24 dp converted to whole pixels; at density 2.75 this is 66 px, used for the outer
        // padding and for the space above and below the code.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("Connect a device");
        title.setTextSize(26);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        TextView description = new TextView(this);
        description.setText(R.string.add_device_view_description);
        description.setTextSize(16);
        root.addView(description);

        code = new TextView(this);
        code.setText("Preparing pairing code…");
        code.setTextSize(28);
        code.setTextColor(Color.BLACK);
        code.setTextIsSelectable(true);
        code.setPadding(0, pad, 0, pad);
        root.addView(code);

        Button copy = new Button(this);
        copy.setText("Copy pairing code");
        root.addView(copy);
        // Disabled so the placeholder text cannot be copied; showCode enables it once a non-empty
        // code arrives.
        copy.setEnabled(false);
        // The copy button is kept as the code view's tag so showCode can reach it without a
        // separate field.
        code.setTag(copy);
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies whatever the code view shows at the moment of the tap.
            clipboard.setPrimaryClip(ClipData.newPlainText("Pairing code", code.getText()));
            Toast.makeText(this, "Code copied", Toast.LENGTH_SHORT).show();
        });

        Button done = new Button(this);
        done.setText("Done");
        root.addView(done);
        // The presenter decides what Done does; this screen only reports the tap.
        done.setOnClickListener(v -> presenter.onActionClicked());

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        root.addView(cancel);
        cancel.setOnClickListener(v -> finish());

        setContentView(root);
        // Registering and binding come after setContentView, and onViewInitialized comes last, so
        // any showCode call from the presenter finds the code view already built.
        ViewManager.instance(this).addTop(this);
        presenter = AddDevicePresenter.instance(this);
        presenter.setView(this);
        presenter.onViewInitialized();
    }

    /**
     * Posted to the main thread because the presenter may call from another thread; a null or
     * empty value leaves copy disabled.
     */
    @Override public void showCode(String value) {
        runOnUiThread(() -> {
            code.setText(value);
            ((Button) code.getTag()).setEnabled(value != null && !value.isEmpty());
        });
    }

    @Override public void close() { runOnUiThread(this::finish); }

    /**
     * Registers again as the top view each time the screen returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); ViewManager.instance(this).addTop(this); }
    /**
     * The null check covers a destroy that happens before onCreate has assigned the presenter.
     */
    @Override protected void onDestroy() { if (presenter != null) presenter.onViewDestroyed(); super.onDestroy(); }
}
