package com.albelix.module;

import org.parceler.Parcel;

/**
 * One feature of the app as the club configures it (a tile on the home screen). Screens get theirs
 * from the intent extra "Module_PARCEL_KEY".
 */
@Parcel
public class Module {

    /** How a module opens. */
    public enum ModuleType {
        WEB_VIEW,
        MEMBERSHIP_CARD,
        PERSONAL_COMM,
        LEGEND,
        LOCATION_FINDER,
        SHOP_FRONT
    }

    public int id;
    public String name;
    public int providerId;
    public ModuleType type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProviderIdAsString() {
        return String.valueOf(providerId);
    }
}
