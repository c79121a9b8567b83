/*
 * Lends the app's Roboto faces from one shared instance; each face is loaded from the app's assets
 * on first request and kept afterwards.
 */
package com.albelix.gsActivity.utils;

import android.graphics.Typeface;

import com.albelix.myfitapplib.App;

/** The app's shared fonts, loaded once from assets/fonts. */
public class GSSingleton {
    private static GSSingleton instance;
    private Typeface robotoRegular;
    private Typeface robotoBold;

    public static synchronized GSSingleton getInstance() {
        if (instance == null) {
            instance = new GSSingleton();
        }
        return instance;
    }

    public Typeface getRobotoRegular() {
        // Loaded once; later calls return the same Typeface without reading the asset again.
        if (robotoRegular == null) {
            robotoRegular = Typeface.createFromAsset(App.instance().getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return robotoRegular;
    }

    public Typeface getRobotoBold() {
        if (robotoBold == null) {
            robotoBold = Typeface.createFromAsset(App.instance().getAssets(), "fonts/Roboto-Bold.ttf");
        }
        return robotoBold;
    }
}
