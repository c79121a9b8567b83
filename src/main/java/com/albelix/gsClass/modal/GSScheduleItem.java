package com.albelix.gsClass.modal;

import org.json.JSONException;
import org.json.JSONObject;

/** A class on the GS timetable, as one of the member's bookings holds it. */
public class GSScheduleItem {
    public int bookingRef;
    public String activityId;
    public String name;

    /** Reads an entry of the booking list: its "bookingRef" and its "activity". */
    public void readFromBookingResponse(JSONObject booking) throws JSONException {
        bookingRef = booking.getInt("bookingRef");
        JSONObject activity = booking.getJSONObject("activity");
        activityId = activity.getString("activityId");
        name = activity.getString("name");
    }
}
