/*
 * Fetches the slots of one activity and collects each JSON entry as an ActivitySlot in slots. It
 * then passes this request itself to the listener, which reads slots from it.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.ActivitySlot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GET /activities/{activityId}/slots: an activity's slots at a site between startDateTime and endDateTime. */
public class LegendActivitySlotsRequest extends LegendBaseRequest {
    private final String activityId;
    /** Never null. */
    public ArrayList<ActivitySlot> slots = new ArrayList<>();

    public LegendActivitySlotsRequest(String baseUrl, String activityId, Listener<LegendActivitySlotsRequest> listener) {
        super(baseUrl, listener);
        this.activityId = activityId;
    }

    @Override
    public String getPath() {
        return "/activities/" + segment(activityId) + "/slots";
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        JSONArray list = response.optJSONArray("slots");
        // A missing "slots" array leaves the list empty rather than failing. An entry that isn't
        // an object throws JSONException, which the base class reports as a response error, so the
        // listener's success callback never runs.
        for (int i = 0; list != null && i < list.length(); i++) {
            slots.add(new ActivitySlot(list.getJSONObject(i)));
        }
        return this;
    }
}
