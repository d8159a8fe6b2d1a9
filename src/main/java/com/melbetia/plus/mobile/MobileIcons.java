package com.melbetia.plus.mobile;

import java.util.Locale;

/** Icons for settings rows, chosen by the row's title. */
final class MobileIcons {
    /** 0 for a row without an icon. */
    static int settings(String title) {
        String name = title == null ? "" : title.toLowerCase(Locale.US);
        if (name.contains("sign in")) return R.drawable.phone_sign_in;
        if (name.contains("device")) return R.drawable.phone_device;
        if (name.contains("browser")) return R.drawable.phone_browser;
        return 0;
    }
}
