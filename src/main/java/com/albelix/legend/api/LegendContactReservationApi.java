/*
 * Fetches a contact member's bookings and gives the listener a list of LegendScheduleItem. Parsing
 * lives in the package-level reservations helper, which LegendMyBookings also calls, so both
 * booking answers are read the same way.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GET /contacts/{memberId}/reservations: a contact member's bookings between startDateTime and endDateTime. */
public class LegendContactReservationApi extends LegendBaseRequest {
    private final String memberId;

    public LegendContactReservationApi(String baseUrl, String memberId, Listener<ArrayList<LegendScheduleItem>> listener) {
        super(baseUrl, listener);
        this.memberId = memberId;
    }

    @Override
    public String getPath() {
        return "/contacts/" + segment(memberId) + "/reservations";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        return reservations(response);
    }

    /** The items of a bookings answer: {"reservations": [item, …]}. */
    static ArrayList<LegendScheduleItem> reservations(JSONObject response) throws JSONException {
        // A fresh list on every call, so an answer without "reservations" gives an empty list, not
        // null. An entry that isn't an object throws JSONException back to the caller.
        ArrayList<LegendScheduleItem> items = new ArrayList<>();
        JSONArray list = response.optJSONArray("reservations");
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(new LegendScheduleItem(list.getJSONObject(i)));
        }
        return items;
    }
}
