package com.albelix.legend.modal;

import org.json.JSONException;
import org.json.JSONObject;

/** The Legend member's profile, as stored with their sign-in (AppUser.getMetaData()): their strikes. */
public class LegendProfile {
    /** Never null: no strikes when the profile has none. */
    public LegendStrikes strikes;

    public LegendProfile(JSONObject json) throws JSONException {
        JSONObject strikesJson = json.optJSONObject("strikes");
        strikes = strikesJson != null ? new LegendStrikes(strikesJson) : new LegendStrikes();
    }
}
