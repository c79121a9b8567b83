package com.albelix.module;

import org.parceler.Parcel;

/**
 * One feature of the app as the club configures it (a tile on the home screen). Screens get theirs
 * from the intent extra "Module_PARCEL_KEY".
 */
@Parcel
public class Module {
    public int id;
    public String name;
    public int providerId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProviderIdAsString() {
        return String.valueOf(providerId);
    }
}
