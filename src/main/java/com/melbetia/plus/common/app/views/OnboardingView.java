package com.melbetia.plus.common.app.views;

/** The first-run welcome screen. */
public interface OnboardingView {
}
