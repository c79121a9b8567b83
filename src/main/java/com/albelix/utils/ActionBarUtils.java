package com.albelix.utils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.albelix.point.R;

public class ActionBarUtils {

    /** Styles the screen's action bar, with a back arrow when {@code showBack} is set. */
    public static void setActionBar(AppCompatActivity activity, boolean showBack) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (activity.getSupportActionBar() == null && toolbar != null) {
            // a screen's own toolbar carries its own title
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBack);
            actionBar.setHomeButtonEnabled(showBack);
        }
    }
}
