package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /contacts/current/reservations: the signed-in member's bookings (their own and their guests')
 * between startDateTime and endDateTime; with {@link #reservationForFacilityUseEnabled}, activity
 * (facility use) bookings too.
 */
public class LegendMyBookings extends LegendBaseRequest {
    public boolean reservationForFacilityUseEnabled;

    public LegendMyBookings(String baseUrl, Listener<ArrayList<LegendScheduleItem>> listener) {
        super(baseUrl, listener);
    }

    @Override
    public String getPath() {
        return "/contacts/current/reservations";
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addParam("includeFacilityUse", reservationForFacilityUseEnabled);
    }

    @Override
    protected Object parseResponse(JSONObject response) throws JSONException {
        return LegendContactReservationApi.reservations(response);
    }
}
