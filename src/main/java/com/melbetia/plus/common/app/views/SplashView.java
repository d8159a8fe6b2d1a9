package com.melbetia.plus.common.app.views;

/** A start-up splash screen. */
public interface SplashView {
}
