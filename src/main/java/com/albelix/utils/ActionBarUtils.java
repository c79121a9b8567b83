package com.albelix.utils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ActionBarUtils {

    /** Styles the screen's action bar, with a back arrow when {@code showBack} is set. */
    public static void setActionBar(AppCompatActivity activity, boolean showBack) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBack);
            actionBar.setHomeButtonEnabled(showBack);
        }
    }
}
