/*
 * Fetches the signed-in member's guest contacts from the answer's "guests" array into guestItems,
 * then passes this request to the listener.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendLinkedMember;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GET /contacts/current/guests: the guest contacts that the member's guests are booked under. */
public class LegendGetContactsGuests extends LegendBaseRequest {
    /** Never null. */
    public List<LegendLinkedMember> guestItems = new ArrayList<>();

    public LegendGetContactsGuests(String baseUrl, Listener<LegendGetContactsGuests> listener) {
        super(baseUrl, listener);
    }

    @Override
    public String getPath() {
        return "/contacts/current/guests";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        // A missing array leaves the list empty. An entry that isn't an object throws
        // JSONException, and the base class then reports a response error instead of success.
        JSONArray guests = response.optJSONArray("guests");
        for (int i = 0; guests != null && i < guests.length(); i++) {
            guestItems.add(new LegendLinkedMember(guests.getJSONObject(i)));
        }
        return this;
    }
}
