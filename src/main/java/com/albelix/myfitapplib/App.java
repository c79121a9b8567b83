package com.albelix.myfitapplib;

import android.app.Application;
import android.content.Context;

import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.module.LegendModule;

import io.realm.Realm;

import java.util.ArrayList;

public class App extends Application {
    private static App instance;
    /** The signed-in Legend member's contact group, cached until the next sign-in. */
    private ArrayList<LegendLinkedMember> legendContactMembers = new ArrayList<>();
    /** The club's Legend module from its home screen, for Legend links opened from elsewhere. */
    public LegendModule legendModule;

    public static App instance() {
        return instance;
    }

    /** The context whose resources speak the member's language. */
    public static Context getLocaleContext() {
        return instance;
    }

    public static Realm getRealmInstance() {
        return Realm.getDefaultInstance();
    }

    public ArrayList<LegendLinkedMember> getLegendContactMembers() {
        return legendContactMembers;
    }

    public void setLegendContactMembers(ArrayList<LegendLinkedMember> members) {
        legendContactMembers = members != null ? members : new ArrayList<>();
    }

    public void clearLegendContactMembers() {
        legendContactMembers = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
