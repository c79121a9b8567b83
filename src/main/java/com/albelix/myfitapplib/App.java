package com.albelix.myfitapplib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.module.LegendModule;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class App extends Application {
    private static App instance;
    /** The signed-in Legend member's contact group, cached until the next sign-in. */
    private ArrayList<LegendLinkedMember> legendContactMembers = new ArrayList<>();
    /** The club's Legend module from its home screen, for Legend links opened from elsewhere. */
    public LegendModule legendModule;
    /** The screen last shown to the member. */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);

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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The screen that was shown before the one being created (the last one resumed), or null. */
    public Activity prevActivity() {
        return resumedActivity.get();
    }
}
