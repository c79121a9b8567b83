package com.albelix.legend.modal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A facility (court, lane, studio) that an activity slot can be booked on. One choice may stand for
 * several facilities ("any court"); the identifier "0" stands for no particular facility.
 */
@Parcel
public class LegendFacility {
    public String identifier;
    public String name;
    /** The facilities that this choice books; just its own identifier unless the server lists others. */
    public ArrayList<String> facilityIds = new ArrayList<>();

    public LegendFacility() {
    }

    public LegendFacility(JSONObject json) {
        identifier = json.optString("identifier", null);
        name = json.optString("name", null);
        JSONArray ids = json.optJSONArray("facilityIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                facilityIds.add(ids.optString(i));
            }
        } else if (identifier != null) {
            facilityIds.add(identifier);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /** The facilities as a cart request names them: one {"identifier": …} object each. */
    public ArrayList<HashMap<String, String>> getFacilityIds() {
        ArrayList<HashMap<String, String>> facilities = new ArrayList<>();
        for (String id : facilityIds) {
            HashMap<String, String> facility = new HashMap<>();
            facility.put("identifier", id);
            facilities.add(facility);
        }
        return facilities;
    }
}
