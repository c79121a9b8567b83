/*
 * Books an item with a POST and keeps the new booking's identifier from the answer, then passes
 * this request to the listener.
 */
package com.albelix.legend.api;

import org.json.JSONObject;

/** POST /items/{itemId}/reservations: books a free class at once, without a cart. */
public class LegendReservationRequest extends LegendBaseRequest {
    private final String itemId;
    /**
     * Taken from the answer's "identifier"; it stays null when that key is missing.
     */
    public String reservationId;

    public LegendReservationRequest(String baseUrl, String itemId, Listener<LegendReservationRequest> listener) {
        super(baseUrl, listener);
        this.itemId = itemId;
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "/items/" + segment(itemId) + "/reservations";
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        reservationId = response.optString("identifier", null);
        return this;
    }
}
