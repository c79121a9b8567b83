/*
 * Reads the club's configuration JSON once into fixed fields; Config builds a new Club from the
 * stored JSON each time it asks for the active club.
 */
package com.albelix.config;

import org.json.JSONObject;

/** The club's configuration, as the configuration API last sent it. */
public class Club {
    private final String name;
    private final boolean personalCommEnabled;
    private final boolean showNotification;
    private final long configExpiresIn;
    private final int beaconRegionCount;

    /**
     * Missing keys give defaults: "" for the name, false for the flags and 0 for the expiry, so a
     * configuration without configExpiresIn counts as expired once any time passes after its sync.
     */
    public Club(JSONObject config) {
        name = config.optString("name");
        personalCommEnabled = config.optBoolean("personalCommEnabled");
        showNotification = config.optBoolean("showNotification");
        configExpiresIn = config.optLong("configExpiresIn");
        beaconRegionCount = config.optJSONArray("beaconRegions") == null ? 0 : config.optJSONArray("beaconRegions").length();
    }

    public String getName() {
        return name;
    }

    public boolean isPersonalCommEnabled() {
        return personalCommEnabled;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /** How long, in seconds, the configuration holds after a sync. */
    public long getConfigExpiresIn() {
        return configExpiresIn;
    }

    public int getBeaconRegionCount() {
        return beaconRegionCount;
    }
}
