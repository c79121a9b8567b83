/*
 * Reads an instructor's name from JSON, with null when absent; the empty constructor lets Parceler
 * rebuild it.
 */
package com.albelix.legend.modal;

import org.json.JSONObject;
import org.parceler.Parcel;

/** An instructor who leads a class. */
@Parcel
public class LegendLeader {
    public String name;

    public LegendLeader() {
    }

    public LegendLeader(JSONObject json) {
        name = json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
