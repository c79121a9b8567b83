package com.albelix.legend.modal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * The member's strikes for missed bookings: how many are active, how many more lead to a ban, and
 * the ban, if there is one.
 */
public class LegendStrikes {

    /** One strike: when it was given and why. */
    public static class Strike {
        public Date date;
        public String reason;

        public Strike(JSONObject json) {
            date = LegendScheduleItem.parseDate(json.optString("date", null));
            reason = json.optString("reason", null);
        }
    }

    public boolean currentlyBanned;
    public int activeStrikesCount;
    public ArrayList<Strike> activeStrikes = new ArrayList<>();
    public int strikesLeftToBan;
    public String banStartDateString;
    public String banEndDateString;

    /** No strikes and no ban. */
    public LegendStrikes() {
    }

    public LegendStrikes(JSONObject json) throws JSONException {
        currentlyBanned = json.optBoolean("currentlyBanned");
        activeStrikesCount = json.optInt("activeStrikesCount");
        strikesLeftToBan = json.optInt("strikesLeftToBan");
        banStartDateString = json.optString("banStartDate", null);
        banEndDateString = json.optString("banEndDate", null);
        JSONArray strikes = json.optJSONArray("activeStrikes");
        if (strikes != null) {
            for (int i = 0; i < strikes.length(); i++) {
                activeStrikes.add(new Strike(strikes.getJSONObject(i)));
            }
        }
    }
}
