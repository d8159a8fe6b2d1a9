package com.melbetia.plus.common.app.views;

/** A screen that shows the titled options of AppDialogPresenter. */
public interface AppDialogView {
}
