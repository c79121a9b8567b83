package com.albelix.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.albelix.myfitapplib.App;
import com.albelix.point.R;

import java.time.Duration;

public class Utils {

    /** A link that the app opens itself (its own scheme), rather than a web page. */
    public static boolean isADeepLink(String link) {
        if (link == null) {
            return false;
        }
        String scheme = Uri.parse(link).getScheme();
        return App.instance().getString(R.string.deep_link_scheme).equalsIgnoreCase(scheme);
    }

    public static boolean isOnline(Context context) {
        return NetworkUtils.isNetworkAvailable();
    }

    public static int getColorFromResource(int colorRes) {
        return ContextCompat.getColor(App.instance(), colorRes);
    }

    /** The seconds in an ISO-8601 duration such as "PT1H30M". */
    public static long parseDuration(String duration) {
        return Duration.parse(duration).getSeconds();
    }
}
