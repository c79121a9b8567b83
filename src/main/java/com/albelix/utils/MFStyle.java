/*
 * A lazily created singleton that reads the accent colour from the app's resources.
 */
package com.albelix.utils;

import com.albelix.point.R;

/** The club's colours. */
public class MFStyle {
    private static MFStyle instance;

    public static synchronized MFStyle getInstance() {
        if (instance == null) {
            instance = new MFStyle();
        }
        return instance;
    }

    /**
     * Looked up on every call, not cached.
     */
    public int getAccentColor() {
        return Utils.getColorFromResource(R.color.colorAccent);
    }
}
