/*
 * Shows a sign-in code with its link, optionally prefilled, and closes.
 */
package com.melbetia.plus.common.app.views;

public interface SignInView {
    void showCode(String userCode, String url);
    void showCode(String userCode, String url, String fullLink);
    void close();
}
