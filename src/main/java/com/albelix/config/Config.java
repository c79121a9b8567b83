package com.albelix.config;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.gsClass.familyAccess.LinkedMemberBooking;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.point.R;
import com.albelix.utils.KinesisEventLog;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's configuration: where its servers are and the values that every request carries. */
public class Config {
    private static Config instance;
    private final String sessionGUID = UUID.randomUUID().toString();
    private boolean appOpenedEventPending = true;
    private boolean appReOpenedEventPending;
    /** The family access list: the signed-in member's linked members and their bookings for today. */
    public ArrayList<LinkedMemberBooking> FALinkedMembers = new ArrayList<>();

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

    /** Base URL of the Legend (bookings) API, without a trailing slash; request paths start with one. */
    public String getLegendBaseUrl() {
        return Preferences.getActiveHost(App.instance()) + "/legend";
    }

    /** URL of the messages (GraphQL) API. */
    public String getMessagesApi() {
        return Preferences.getActiveHost(App.instance()) + "/graphql";
    }

    /** The member id of the member signed in to the app, or null. */
    public static String getCurrentAccountId() {
        AppUser user = getInstance().getCurrentUser();
        return user != null ? user.getMemberId() : null;
    }

    /** Base URL of the GS (bookings and check-in) API, without a trailing slash; request paths start with one. */
    public String getGSApi() {
        return Preferences.getActiveHost(App.instance()) + "/gs";
    }

    /** The member signed in to the app, or null. */
    public AppUser getCurrentUser() {
        return Realm.getDefaultInstance().where(AppUser.class).findFirst();
    }

    /** Removes the conversation notifications from the status bar; the app posts no others. */
    public void clearAllConversationNotification() {
        ((NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static SharedPreferences preferences() {
        return App.instance().getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE);
    }

    /** The club of the last configuration sync, or null before the first one. */
    public Club getActiveClub() {
        String config = preferences().getString("clubConfig", null);
        try {
            return config == null ? null : new Club(new JSONObject(config));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setClubConfig(JSONObject config) {
        preferences().edit().putString("clubConfig", config.toString()).apply();
        updateConfigLastSync();
    }

    public void updateConfigLastSync() {
        preferences().edit().putLong("configLastSync", System.currentTimeMillis()).apply();
    }

    /** True with no configuration, or once the configuration's time has run out since its last sync. */
    public boolean didExpireConfig() {
        Club club = getActiveClub();
        return club == null
                || System.currentTimeMillis() - preferences().getLong("configLastSync", 0) > club.getConfigExpiresIn() * 1000;
    }

    public boolean isEnabledPersonalComm() {
        Club club = getActiveClub();
        return club != null && club.isPersonalCommEnabled();
    }

    /** Whether the club sends push notifications, so that the member is asked to allow them. */
    public boolean showNotification() {
        Club club = getActiveClub();
        return club != null && club.isShowNotification();
    }

    public boolean getAppOpenedEventPending() {
        return appOpenedEventPending;
    }

    public void setAppOpenedEventPending(boolean pending) {
        appOpenedEventPending = pending;
    }

    public boolean getAppReOpenedEventPending() {
        return appReOpenedEventPending;
    }

    public void setAppReOpenedEventPending(boolean pending) {
        appReOpenedEventPending = pending;
    }

    public void sendAppOpenEvent() {
        KinesisEventLog log = new KinesisEventLog();
        log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.APP_OPEN.getValue());
        log.save();
        log.submit();
    }

    public boolean isNotificationUserConsentGiven() {
        return preferences().getBoolean("notificationUserConsentGiven", false);
    }

    /** The member has answered the consent question. */
    public void setNotificationUserConsentGiven() {
        preferences().edit().putBoolean("notificationUserConsentGiven", true).apply();
    }

    public boolean getNotificationUserConsent() {
        return preferences().getBoolean("notificationUserConsent", false);
    }

    public void setNotificationUserConsent(boolean consent) {
        preferences().edit().putBoolean("notificationUserConsent", consent).apply();
    }

    public void setNotificationShownTimestamp(long time) {
        preferences().edit().putLong("notificationShownTimestamp", time).apply();
    }

    /** True until the member first answers the consent question after installing the app. */
    public boolean getAppOpenByInstall() {
        return preferences().getBoolean("appOpenByInstall", true);
    }

    public void setAppOpenByInstall(boolean byInstall) {
        preferences().edit().putBoolean("appOpenByInstall", byInstall).apply();
    }

    public boolean getBluetoothWarningShown() {
        return preferences().getBoolean("bluetoothWarningShown", false);
    }

    public void setBluetoothWarningShown(boolean shown) {
        preferences().edit().putBoolean("bluetoothWarningShown", shown).apply();
    }

    /** The consent question for systems older than API 19. */
    public String getAPI19PushMessage() {
        return App.getLocaleContext().getString(R.string.push_notification_disabled_user_message);
    }
}
