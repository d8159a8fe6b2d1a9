/*
 * A screen that shows one code and can close itself.
 */
package com.melbetia.plus.common.app.views;

public interface AddDeviceView {
    void showCode(String code);
    void close();
}
