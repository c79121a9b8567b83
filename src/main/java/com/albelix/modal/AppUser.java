package com.albelix.modal;

import io.realm.Realm;
import io.realm.RealmObject;

/** A member signed in with a provider; stored in Realm, one for each provider. */
public class AppUser extends RealmObject {
    private String providerId;
    private String userName;
    private String password;
    private String metaData;
    private String memberId;

    public static AppUser getUserByProviderId(String providerId) {
        return Realm.getDefaultInstance().where(AppUser.class).equalTo("providerId", providerId).findFirst();
    }

    public static void removeUserByProvider(String providerId) {
        Realm.getDefaultInstance().executeTransaction(realm ->
                realm.where(AppUser.class).equalTo("providerId", providerId).findAll().deleteAllFromRealm());
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The provider's profile of this member, as JSON text. */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /** The member's id at the club, which the messages and booking APIs know them by. */
    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
