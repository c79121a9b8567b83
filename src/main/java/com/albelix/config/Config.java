package com.albelix.config;

import android.app.NotificationManager;
import android.content.Context;

import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.point.R;

import io.realm.Realm;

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

    /** URL of the messages (GraphQL) API. */
    public String getMessagesApi() {
        return Preferences.getActiveHost(App.instance()) + "/graphql";
    }

    /** The member signed in to the app, or null. */
    public AppUser getCurrentUser() {
        return Realm.getDefaultInstance().where(AppUser.class).findFirst();
    }

    /** Removes the conversation notifications from the status bar; the app posts no others. */
    public void clearAllConversationNotification() {
        ((NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
