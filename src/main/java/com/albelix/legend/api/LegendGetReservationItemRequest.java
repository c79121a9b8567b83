package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;

import org.json.JSONObject;

/**
 * GET /reservations/{reservationId}: a booking, as the item that it books, and the message that
 * cancelling it would show (what the member loses). A contact member's booking is read in their
 * name.
 */
public class LegendGetReservationItemRequest extends LegendBaseRequest {
    private final String reservationId;
    public LegendScheduleItem scheduleItem;
    public String userMessage;

    public LegendGetReservationItemRequest(String baseUrl, String reservationId, String contactId, Listener<LegendGetReservationItemRequest> listener) {
        super(baseUrl, listener);
        this.reservationId = reservationId;
        if (contactId != null) {
            addHeader("X-On-Behalf-Of", contactId);
        }
    }

    @Override
    public String getPath() {
        return "/reservations/" + segment(reservationId);
    }

    @Override
    protected Object parseResponse(JSONObject response) {
        scheduleItem = new LegendScheduleItem(response);
        if (scheduleItem.getReservationId() == null) {
            scheduleItem.setReservationId(reservationId);
        }
        userMessage = response.optString("userMessage", null);
        return this;
    }
}
