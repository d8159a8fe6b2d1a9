/*
 * Shows the link the activity was started with in a full-screen WebView with JavaScript on, or a
 * blank page when the intent has no data. A default WebViewClient keeps followed links inside this
 * view, and Back steps through the page history before leaving the screen.
 */
package com.melbetia.plus.tv.ui.webbrowser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbetia.plus.common.app.views.WebBrowserView;

/** An in-app browser page for the link the activity is started with. */
public final class WebBrowserActivity extends Activity implements WebBrowserView {
    private WebView web;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setWebViewClient(new WebViewClient());
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        Uri link = getIntent().getData();
        web.loadUrl(link == null ? "about:blank" : link.toString());
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
