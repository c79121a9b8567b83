package com.albelix.gsClass.api;

import com.albelix.api.BaseApiClient;
import com.albelix.config.Config;
import com.albelix.gsClass.familyAccess.FamilyAccessDataService;
import com.albelix.gsClass.familyAccess.LinkedMemberBooking;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookings for today of the signed-in member and of their linked family members: stored by
 * FamilyAccessDataService as the family access list; the listener gets the members with a booking.
 */
public class LinkedMembersBookingsRequest extends GSBaseRequest {

    public LinkedMembersBookingsRequest(BaseApiClient.Listener<ArrayList<LinkedMemberBooking>> listener) {
        super(Config.getInstance().getGSApi() + "/api/familyaccess/bookings", listener);
        this.isRequiredCredentials = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        try {
            FamilyAccessDataService.saveLinkedMembersBookings(response.getJSONArray("linkedMembers"));
        } catch (JSONException e) {
            fail(ERROR_RESPONSE, null, null);
            return;
        }
        listener.onSuccessResponse(this, FamilyAccessDataService.getLinkedMembersBooking());
    }
}
