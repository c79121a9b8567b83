// Stand-in: beacons are devices, which are not rebuilt. The regions are the ones that the club's
// configuration lists; monitoring them only notes that it started.
package com.albelix.beacon;

import android.util.Log;

import com.albelix.config.Club;
import com.albelix.config.Config;

public class MFBeaconManager {
    private static MFBeaconManager instance;

    public static synchronized MFBeaconManager getInstance() {
        if (instance == null) {
            instance = new MFBeaconManager();
        }
        return instance;
    }

    public int getRegionCount() {
        Club club = Config.getInstance().getActiveClub();
        return club == null ? 0 : club.getBeaconRegionCount();
    }

    public void startMonitoring() {
        Log.i("MFBeaconManager", "monitoring " + getRegionCount() + " beacon regions");
    }
}
