package com.albelix.gsClass.api;

import com.albelix.api.BaseApiClient;
import com.albelix.config.Config;
import com.albelix.gsClass.familyAccess.LinkedMemberBooking;

import org.json.JSONObject;

/**
 * Checks a member in with the code scanned at the club's door: a linked member with their booking,
 * or, with no member, the signed-in member. The listener gets the server's answer.
 */
public class GSCheckInRequest extends GSBaseRequest {

    public GSCheckInRequest(String code, LinkedMemberBooking member, BaseApiClient.Listener<JSONObject> listener) {
        super(Config.getInstance().getGSApi() + "/api/checkin", listener);
        this.isRequiredCredentials = true;
        httpMethodName = "POST";
        addBodyParam("code", code);
        if (member != null) {
            addBodyParam("memberId", member.getMemberId());
            addBodyParam("bookingId", member.getBookingId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleSuccessResponse(JSONObject response) {
        if (listener != null) {
            listener.onSuccessResponse(this, response);
        }
    }
}
