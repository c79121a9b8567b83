/*
 * Fetches one class session by id and turns the JSON answer into a LegendScheduleItem, which is
 * what the listener receives.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;

import org.json.JSONObject;

/** GET /items/{id}: one class session; the listener gets it as a LegendScheduleItem. */
public class LegendGetSingleItem extends LegendBaseRequest {
    private final String itemId;

    public LegendGetSingleItem(String baseUrl, String itemId, Listener<LegendScheduleItem> listener) {
        super(baseUrl, listener);
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        // The id is escaped as a single segment, so a slash or space in it stays inside the id.
        return "/items/" + segment(itemId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return new LegendScheduleItem(response);
    }
}
