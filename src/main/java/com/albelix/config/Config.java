package com.albelix.config;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.point.R;

import java.util.UUID;

/** The app's configuration: where its servers are and the values that every request carries. */
public class Config {
    private static Config instance;
    private final String sessionGUID = UUID.randomUUID().toString();

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /** One id for each run of the app, sent with its requests and licence checks. */
    public String getSessionGUID() {
        return sessionGUID;
    }

    public int getDefaultClubId() {
        return App.instance().getResources().getInteger(R.integer.default_club_id);
    }

    /** Base URL of the SL API, ending in a slash; request paths are relative to it. */
    public String getSLApi() {
        return Preferences.getActiveHost(App.instance()) + "/sl/";
    }
}
