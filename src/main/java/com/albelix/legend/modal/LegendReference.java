package com.albelix.legend.modal;

import org.json.JSONObject;
import org.parceler.Parcel;

/** What a schedule item refers to by identifier and name: its activity, its category or its type. */
@Parcel
public class LegendReference {
    public String identifier;
    public String name;

    public LegendReference() {
    }

    public LegendReference(JSONObject json) {
        identifier = json.optString("identifier", null);
        name = json.optString("name", null);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
