package com.albelix.myfitapplib;

import android.content.Context;

import com.albelix.point.R;

/** The app's stored settings. */
public class Preferences {
    public static final String FILE = "MFPreferences";
    /** The host that serves every API of the app (scheme, host and port, no trailing slash). */
    public static final String ACTIVE_HOST = "activeHost";

    public static String getActiveHost(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(ACTIVE_HOST, context.getString(R.string.default_api_host));
    }
}
