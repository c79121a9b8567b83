package com.albelix.myfitapplib;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static App instance;

    public static App instance() {
        return instance;
    }

    /** The context whose resources speak the member's language. */
    public static Context getLocaleContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
