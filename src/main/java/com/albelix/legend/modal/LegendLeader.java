package com.albelix.legend.modal;

import org.json.JSONObject;
import org.parceler.Parcel;

/** An instructor who leads a class. */
@Parcel
public class LegendLeader {
    public String identifier;
    public String name;

    public LegendLeader() {
    }

    public LegendLeader(JSONObject json) {
        identifier = json.optString("identifier", null);
        name = json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
