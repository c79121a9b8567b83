/*
 * Fetches one activity slot by id and turns the JSON answer into a LegendScheduleItem, which is
 * what the listener receives.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;

import org.json.JSONObject;

/** GET /activity-slots/{slotId}: one activity slot; the listener gets it as a LegendScheduleItem. */
public class LegendActivityDetailApi extends LegendBaseRequest {
    private final String slotId;

    public LegendActivityDetailApi(String baseUrl, String slotId, Listener<LegendScheduleItem> listener) {
        super(baseUrl, listener);
        this.slotId = slotId;
    }

    @Override
    public String getPath() {
        // The id is escaped as a single path segment, so a slash in it can't change the path.
        return "/activity-slots/" + segment(slotId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return new LegendScheduleItem(response);
    }
}
