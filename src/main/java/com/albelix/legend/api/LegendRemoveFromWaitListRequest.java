/*
 * Sends a DELETE for the member's waiting-list booking on an item. Both ids go into the path, each
 * escaped as its own segment, and success passes this request to the listener with nothing read
 * from the answer.
 */
package com.albelix.legend.api;

import org.json.JSONObject;

/** DELETE /items/{itemId}/waiting-list/{reservationId}: takes the member off the waiting list. */
public class LegendRemoveFromWaitListRequest extends LegendBaseRequest {
    private final String itemId;
    private final String reservationId;

    public LegendRemoveFromWaitListRequest(String baseUrl, String itemId, String reservationId, Listener<LegendRemoveFromWaitListRequest> listener) {
        super(baseUrl, listener);
        this.itemId = itemId;
        this.reservationId = reservationId;
        httpMethodName = "DELETE";
    }

    @Override
    public String getPath() {
        // E.g. item "a b" and booking "7" give /items/a%20b/waiting-list/7.
        return "/items/" + segment(itemId) + "/waiting-list/" + segment(reservationId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return this;
    }
}
