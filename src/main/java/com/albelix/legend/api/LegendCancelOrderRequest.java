package com.albelix.legend.api;

import org.json.JSONObject;

/**
 * PUT /reservations/{reservationId}: cancels a booking ("reservationStatus": "Cancelled"), in a
 * contact member's name when one is given.
 */
public class LegendCancelOrderRequest extends LegendBaseRequest {
    private final String reservationId;

    public LegendCancelOrderRequest(String baseUrl, String reservationId, String memberId, Listener<LegendCancelOrderRequest> listener) {
        super(baseUrl, listener);
        this.reservationId = reservationId;
        httpMethodName = "PUT";
        if (memberId != null) {
            addHeader("X-On-Behalf-Of", memberId);
        }
    }

    @Override
    public String getPath() {
        return "/reservations/" + segment(reservationId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        return this;
    }
}
