package com.melbetia.plus.common.app.views;

/** An in-app browser page for the link it is started with. */
public interface WebBrowserView {
}
