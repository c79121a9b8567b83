/*
 * Fetches the signed-in member's linked members from the answer's "members" array into
 * linkedMembers, then passes this request to the listener.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendLinkedMember;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GET /contacts/current/group-members: the members that the signed-in member may book for. */
public class LegendGetContactGroupMembers extends LegendBaseRequest {
    /** Never null. */
    public ArrayList<LegendLinkedMember> linkedMembers = new ArrayList<>();

    public LegendGetContactGroupMembers(String baseUrl, Listener<LegendGetContactGroupMembers> listener) {
        super(baseUrl, listener);
    }

    @Override
    public String getPath() {
        return "/contacts/current/group-members";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        // A missing array leaves the list empty. An entry that isn't an object throws
        // JSONException, and the base class then reports a response error instead of success.
        JSONArray members = response.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            linkedMembers.add(new LegendLinkedMember(members.getJSONObject(i)));
        }
        return this;
    }
}
